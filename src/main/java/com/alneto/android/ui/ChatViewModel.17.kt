package com.alneto.android.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    internal lateinit var client: ChatClient
    internal lateinit var media: NativeRoomCall
    internal lateinit var mutableState: MutableStateFlow<ChatUiState>
    @Volatile private var foreground = false
    private var userStartingMedia = false
    private var mediaRecoveryRoom: String? = null
    private var mediaGraceJob: Job? = null

    fun joinCall(withVideo: Boolean) {
        val snapshot = mutableState.value
        val room = snapshot.currentRoom
        if (
            !snapshot.connected ||
            room.isBlank() ||
            (media.state.value.active && !media.state.value.listeningOnly) ||
            snapshot.busy
        ) return
        // Blocks a second start while one is in flight. The flag is cleared on every exit path: on
        // service failure below, and in the coroutine's finally.
        if (userStartingMedia) return
        userStartingMedia = true
        // A listening-only session is torn down first, so that joining as a full participant
        // starts from no active media.
        if (media.state.value.listeningOnly) leaveCall()
        try {
            // The end-call callback is registered before the service starts, so the service can
            // end the call as soon as it is running. It is unset again if starting throws.
            CallForegroundService.setOnEndCall { leaveCall() }
            CallForegroundService.start(getApplication(), withVideo)
        } catch (failure: RuntimeException) {
            CallForegroundService.setOnEndCall(null)
            notifyError(
                failure.message
                    ?: "\u062a\u0639\u0630\u0631 \u062a\u0634\u063a\u064a\u0644 \u062e\u062f\u0645\u0629 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629 \u0641\u064a \u0627\u0644\u062e\u0644\u0641\u064a\u0629",
            )
            userStartingMedia = false
            return
        }
        viewModelScope.launch {
            mutableState.update { it.copy(busy = true) }
            try {
                val servers = client.callIceServers(room)
                // If the user switched rooms while the ICE servers were being fetched, the join is
                // abandoned. The finally block still clears busy and the start flag.
                if (mutableState.value.currentRoom != room) return@launch
                media.start(room, servers, withVideo)
                // Joins with the microphone off. A false result from sendJson is turned into an
                // exception, so the catch rolls back media and the service.
                if (!client.sendJson(
                        JSONObject()
                            .put("type", "call-join")
                            .put("room", room)
                            .put("micEnabled", false)
                            .put("hasVideo", withVideo)
                            .put("screenSharing", false),
                    )
                ) throw IOException("\u062a\u0639\u0630\u0651\u0631 \u0625\u0631\u0633\u0627\u0644 \u0637\u0644\u0628 \u062f\u062e\u0648\u0644 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629")
            } catch (failure: Exception) {
                media.stop()
                CallForegroundService.stop(getApplication())
                notifyError(failure.message ?: "\u062a\u0639\u0630\u0651\u0631 \u0628\u062f\u0621 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629")
            } finally {
                userStartingMedia = false
                mutableState.update { it.copy(busy = false) }
            }
        }
    }

    fun leaveCall() {
        // Recovery state is cleared before stopping, so a pending grace job cannot rejoin the call
        // after the user left.
        mediaRecoveryRoom = null
        mediaGraceJob?.cancel()
        mediaGraceJob = null
        val room = media.state.value.room
        // call-leave is only sent when media is bound to a room.
        if (room != null) {
            client.sendJson(JSONObject().put("type", "call-leave").put("room", room))
            media.stop()
        }
        CallForegroundService.stop(getApplication())
    }

    fun beginScreenShare(resultCode: Int, resultData: Intent?) {
        if (resultCode != Activity.RESULT_OK || resultData == null) return
        val snapshot = mutableState.value
        if (
            !snapshot.connected ||
            !media.state.value.active ||
            media.state.value.room != snapshot.currentRoom ||
            media.state.value.screenSharing
        ) return
        viewModelScope.launch {
            mutableState.update { it.copy(busy = true) }
            try {
                ScreenShareService.start(getApplication())
                // Polls every 75 ms for up to 4500 ms, about 60 checks. A timeout throws
                // TimeoutCancellationException, which the catch below handles like any other
                // failure.
                withTimeout(4_500) {
                    // Wait for the projection service to come up before capturing.
                    while (!ScreenShareService.isRunning) delay(75)
                }
                // The call may have ended or changed rooms during the wait, so the start checks
                // are repeated.
                if (
                    !mutableState.value.connected ||
                    !media.state.value.active ||
                    media.state.value.room != snapshot.currentRoom
                ) throw IOException("\u0627\u0646\u062a\u0647\u062a \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629 \u0642\u0628\u0644 \u0628\u062f\u0621 \u0645\u0634\u0627\u0631\u0643\u0629 \u0627\u0644\u0634\u0627\u0634\u0629")
                media.startScreenSharing(resultCode, resultData)
            } catch (failure: Exception) {
                // The stop callback is unset before stopping, so this shutdown is not reported
                // back as a stop request.
                ScreenShareService.setOnStopRequested(null)
                ScreenShareService.stop(getApplication())
                notifyError(failure.message ?: "\u062a\u0639\u0630\u0651\u0631 \u0628\u062f\u0621 \u0645\u0634\u0627\u0631\u0643\u0629 \u0627\u0644\u0634\u0627\u0634\u0629")
            } finally {
                mutableState.update { it.copy(busy = false) }
            }
        }
    }

    fun stopScreenShare() {
        runCatching { media.stopScreenSharing() }.onFailure {
            notifyError(it.message ?: "\u062a\u0639\u0630\u0651\u0631 \u0625\u064a\u0642\u0627\u0641 \u0645\u0634\u0627\u0631\u0643\u0629 \u0627\u0644\u0634\u0627\u0634\u0629")
        }
    }

    fun toggleCallMicrophone() {
        val current = media.state.value
        if (current.active) runCatching { media.setMicrophone(!current.micEnabled) }.onFailure {
            notifyError(it.message ?: "\u062a\u0639\u0630\u0651\u0631 \u062a\u063a\u064a\u064a\u0631 \u0627\u0644\u0645\u064a\u0643\u0631\u0648\u0641\u0648\u0646")
        }
    }

    fun toggleCallSpeaker() {
        val current = media.state.value
        if (current.active) runCatching { media.setSpeaker(!current.speakerEnabled) }.onFailure {
            notifyError(it.message ?: "\u062a\u0639\u0630\u0651\u0631 \u062a\u063a\u064a\u064a\u0631 \u062e\u0631\u062c \u0627\u0644\u0635\u0648\u062a")
        }
    }

    fun toggleCallCamera() {
        val current = media.state.value
        if (!current.active) return
        runCatching {
            if (current.cameraEnabled) {
                media.disableCamera()
            } else {
                // Turning the camera on needs the app in the foreground. The service is promoted
                // for camera use before capture starts.
                if (!foreground) throw IOException("\u0627\u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0644\u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627")
                CallForegroundService.promoteCamera(getApplication())
                media.enableCamera()
            }
        }.onFailure { notifyError(it.message ?: "\u062a\u0639\u0630\u0651\u0631 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627") }
    }

    fun togglePeerAudio(peerId: String) {
        if (!media.state.value.active) return
        // Passes true when the peer is currently muted, so each call flips that peer's audio.
        media.setPeerAudioEnabled(peerId, peerId in media.state.value.mutedPeers)
    }

}
