/*
 * Forwards each call to the view model's loadCheckout as a no-argument callback.
 */
package com.alneto.android.ui

internal class LoadCheckoutAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.loadCheckout()
}
