/*
 * Pushes this player's position into view model state every 250 ms while it remains the view
 * model's current audio player.
 */
package com.alneto.android.ui

import android.media.MediaPlayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class VoicePlaybackPoller(
    private val viewModel: ChatViewModel,
    private val ready: MediaPlayer
) {
    suspend fun poll() {
        // Identity check, so replacing or clearing audioPlayer stops polling at the next pass.
        while (viewModel.audioPlayer === ready) {
            viewModel.mutableState.update {
                it.copy(
                    audioPosition = runCatching {
                        // Negative positions become 0, and any exception from the player also
                        // reports 0.
                        ready.currentPosition.coerceAtLeast(0)
                    }.getOrDefault(0)
                )
            }
            delay(250)
        }
    }
}
