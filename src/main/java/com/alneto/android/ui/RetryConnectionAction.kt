/*
 * No-argument callback that forwards each invocation to the view model's connection retry.
 */
package com.alneto.android.ui

internal class RetryConnectionAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryConnection()
    }
}
