/*
 * Immutable snapshot of a call: room, local toggles, participant list, WebRTC remote tracks keyed
 * by string, speaking and muted peer sets, status and optional error. Defaults describe no call:
 * inactive, mic and camera off, speaker on, nothing shared.
 */
package com.alneto.android.ui

import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

data class NativeCallState(
    val room: String? = null,
    val active: Boolean = false,
    val listeningOnly: Boolean = false,
    val mutedPeers: Set<String> = emptySet(),
    val micEnabled: Boolean = false,
    val speakerEnabled: Boolean = true,
    val cameraEnabled: Boolean = false,
    val screenSharing: Boolean = false,
    val participants: List<NativeCallParticipant> = emptyList(),
    val remoteVideo: Map<String, VideoTrack> = emptyMap(),
    val remoteAudio: Map<String, AudioTrack> = emptyMap(),
    val localVideo: VideoTrack? = null,
    val status: String = "",
    val reconnecting: Boolean = false,
    val speakingPeers: Set<String> = emptySet(),
    val participantNoticeRequired: Boolean = false,
    val error: String? = null,
)
