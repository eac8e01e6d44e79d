/*
 * No-argument callback that asks the chat view model to open the attachment of one captured
 * message.
 */
package com.alneto.android.ui

import com.alneto.android.data.ChatMessage

internal class OpenAttachmentAction(
    private val viewModel: ChatViewModel,
    private val message: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        viewModel.openAttachment(message)
    }
}
