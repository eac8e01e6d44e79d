/*
 * No-argument callback that asks the view model to toggle voice playback for one captured message.
 */
package com.alneto.android.ui

import com.alneto.android.data.ChatMessage

internal class ToggleVoicePlaybackAction(
    private val viewModel: ChatViewModel,
    private val message: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleVoicePlayback(message)
    }
}
