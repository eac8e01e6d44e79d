/*
 * No-argument callback that writes its captured message into the shared action-message state,
 * replacing any earlier value.
 */
package com.alneto.android.ui

import androidx.compose.runtime.MutableState
import com.alneto.android.data.ChatMessage

internal class SetActionMessageAction(
    private val message: ChatMessage,
    private val actionMessageState: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        actionMessageState.value = message
    }
}
