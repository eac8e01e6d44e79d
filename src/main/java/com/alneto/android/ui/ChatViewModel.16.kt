package com.alneto.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import com.alneto.android.data.ChatMessage
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val client: ChatClient

    private var listenerStartRoom: String? = null
    private var userStartingMedia: Boolean = false
    @Volatile private var foreground: Boolean = false

    private val mutableState: MutableStateFlow<ChatUiState>
    private val pendingCallOpen = MutableStateFlow(false)
    val callOpenRequested: StateFlow<Boolean> = pendingCallOpen

    fun requestCallPanel() { pendingCallOpen.value = true }
    fun consumeCallPanel()  { pendingCallOpen.value = false }

    fun sendVoiceNote(file: File) {
        val current = mutableState.value
        // Only one upload at a time; a recording made meanwhile is discarded, not queued.
        if (current.uploading) {
            file.delete()
            return
        }
        val room = mutableState.value.currentRoom
        viewModelScope.launch {
            mutableState.update { it.copy(uploading = true) }
            try {
                try {
                    val result = withContext(Dispatchers.IO) { uploadVoiceNote(file, room) }
                    // The room was captured before the upload; a room switch drops the message
                    // rather than sending it elsewhere.
                    if (mutableState.value.currentRoom != room) {
                        notifyError("تم تغيير الغرفة؛ لم تُرسل الرسالة الصوتية")
                        return@launch
                    }
                    val fileRef = result.optJSONObject("file")
                    // The ID must be exactly 32 lowercase hex characters; anything else counts as
                    // a failed upload.
                    val fid = fileRef?.optString("id")?.takeIf { it.matches(Regex("[a-f0-9]{32}")) }
                        ?: throw IOException("INVALID_UPLOAD")
                    val msg = JSONObject()
                        .put("type", "message").put("room", room).put("kind", "media").put("fileId", fid)
                    if (!client.sendJson(msg)) throw IOException("انقطع الاتصال قبل الإرسال")
                } catch (error: Exception) {
                    notifyError(error.message ?: "تعذّر إرسال الرسالة الصوتية")
                }
            } finally {
                // Runs on success, failure and the room-switch return, so the temp file is always
                // removed.
                file.delete()
                mutableState.update { it.copy(uploading = false) }
            }
        }
    }

    private fun loadImagePreviews(messages: List<ChatMessage>) {
        val room = mutableState.value.currentRoom
        // Only fetch previews for messages that carry an image MIME type.
        val imageIds = messages
            .filter { (it.mime?.startsWith("image/") ?: false) && it.mediaId != null }
            .mapNotNull { it.mediaId }
            .distinct()
            .takeLast(14)
            .filter { it !in mutableState.value.imagePreviews }
        imageIds.forEach { mediaId ->
            viewModelScope.launch {
                val bitmap = withContext(Dispatchers.IO) { loadImageBitmap(mediaId) } ?: return@launch
                // A preview finishing after a room switch is discarded.
                if (mutableState.value.currentRoom != room) return@launch
                mutableState.update { current ->
                    val next = (current.imagePreviews + (mediaId to bitmap)).entries.toList().takeLast(14)
                    current.copy(imagePreviews = next.associate { it.key to it.value })
                }
            }
        }
    }

    /**
     * Joins the call of the current direct room in listen-only mode when the
     * app is in the foreground, no call is active or being started, and
     * another participant is sending audio.
     */
    private fun autoListenToRoom(room: String, participants: List<NativeCallParticipant>) {
        val snap = mutableState.value
        if (!foreground) return
        if (!snap.connected || snap.currentRoom != room) return
        if (!snap.rooms.any { it.slug == room && it.category == "direct" }) return
        if (media.state.value.active) return
        if (userStartingMedia) return
        if (listenerStartRoom == room) return
        val someoneElseSpeaking = participants.any { p -> p.peerId != snap.selfPeerId && p.hasAudio }
        if (!someoneElseSpeaking) return
        // Set before launching so repeated participant updates don't start a second listener for
        // the same room.
        listenerStartRoom = room
        viewModelScope.launch {
            try {
                val ice = client.callIceServers(room)
                // Recheck after the suspending ICE fetch, since focus, room, or an active or
                // user-started call may have changed meanwhile.
                if (!foreground || mutableState.value.currentRoom != room || media.state.value.active || userStartingMedia) return@launch
                media.start(room, ice, false, true)
                val join = JSONObject()
                    .put("type", "call-join")
                    .put("room", room)
                    .put("listenOnly", true)
                    .put("micEnabled", false)
                    .put("hasVideo", false)
                // If the join can't be sent, tear media down so it isn't left running without a
                // join.
                if (!client.sendJson(join)) media.stop()
            } catch (error: Exception) {
                media.stop()
            } finally {
                // Cleared on every outcome so a later participant update for this room can try
                // again.
                listenerStartRoom = null
            }
        }
    }
}
