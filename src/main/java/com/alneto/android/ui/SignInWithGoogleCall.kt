/*
 * Runs Google credential sign-in with the activity context and the view model's client, returning
 * the resulting string.
 */
package com.alneto.android.ui

import android.content.Context
import com.alneto.android.data.GoogleCredentialLogin

internal class SignInWithGoogleCall(
    private val activityContext: Context,
    private val viewModel: ChatViewModel
) {
    suspend operator fun invoke(): String = GoogleCredentialLogin.signIn(
        activityContext,
        viewModel.client
    )
}
