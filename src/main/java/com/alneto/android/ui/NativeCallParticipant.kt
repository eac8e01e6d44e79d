/*
 * Immutable per-peer call entry; screen defaults off and hasAudio on.
 */
package com.alneto.android.ui

data class NativeCallParticipant(
    val peerId: String,
    val name: String,
    val mic: Boolean,
    val video: Boolean,
    val screen: Boolean = false,
    val hasAudio: Boolean = true,
)
