package com.alneto.android.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import com.alneto.android.data.ChatMember
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private val PEER_ID_PATTERN = Regex("[a-f0-9]{16}")
    }

    private val client = ChatClient(BuildConfig.WS_URL)
    private val _state = MutableStateFlow(ChatUiState(savedMainPin = SessionStore.pin(application), mediaLimit = BuildConfig.MAX_MEDIA_BYTES))
    val state: StateFlow<ChatUiState> = _state

    fun deleteCurrentRoom() {
        val room = _state.value.let { current ->
            current.rooms.firstOrNull { it.slug == current.currentRoom }
        } ?: return
        if (!room.canDelete) {
            notifyError("حذف الغرفة متاح لمالكها فقط")
            return
        }

        viewModelScope.launch {
            _state.update { it.copy(loadingRoom = true, error = null) }
            val result = runCatching { client.deleteRoom(room.slug, room.title) }
            result
                .onSuccess {
                    _state.update { current -> current.copy(rooms = current.rooms.filterNot { it.slug == room.slug }) }
                    selectRoom("general")
                }
                .onFailure { error -> notifyError(error.message ?: "تعذّر حذف الغرفة") }
            // Runs after either outcome, so the loading flag is always reset.
            _state.update { it.copy(loadingRoom = false) }
        }
    }

    fun openPrivate(member: ChatMember?) {
        if (member != null) {
            // A null member closes the private chat and skips every check.
            if (member.automated || !member.peerId.matches(PEER_ID_PATTERN) || member.peerId == _state.value.selfPeerId) return
            if (_state.value.members.none { it.peerId == member.peerId }) return
        }
        _state.update { it.copy(privatePeer = member) }
    }

    fun privateSend(text: String) {
        val current = _state.value
        val target = current.privatePeer ?: return
        // Membership is checked again at send time because the peer may have left since the chat
        // was opened.
        if (!current.connected || target.automated || current.members.none { it.peerId == target.peerId && !it.automated }) {
            notifyError("هذا المستخدم غير متصل بهذه الغرفة")
            return
        }
        // Trimmed first, then capped at 2000 characters, so surrounding whitespace does not use up
        // the limit.
        val clean = text.trim().take(2000)
        if (clean.isEmpty()) return
        val payload = JSONObject().put("type", "whisper").put("room", current.currentRoom).put("to", target.peerId).put("text", clean)
        if (!client.sendJson(payload)) notifyError("تعذّر إرسال الرسالة الخاصة")
    }

    fun attach(uri: Uri) {
        // Only one upload runs at a time: the uploading flag blocks new attachments until the
        // finally block clears it.
        if (!_state.value.loggedIn || _state.value.uploading) return
        val resolver = getApplication<Application>().contentResolver
        viewModelScope.launch {
            // The room is captured before the upload so a room switch during the upload can be
            // detected afterwards.
            val room = _state.value.currentRoom
            _state.update { it.copy(uploading = true) }
            try {
                val response = withContext(Dispatchers.IO) { attachResult(resolver, uri, this@ChatViewModel, room) }
                // The upload is only announced in the room it was started from.
                if (_state.value.currentRoom != room) {
                    notifyError("تم رفع الملف لكنك غادرت الغرفة؛ لم يتم إرساله")
                } else {
                    // Only a 32-character lowercase hex id is forwarded; anything else, including
                    // a missing "file" object, is reported as an upload failure.
                    val fileId = response.optJSONObject("file")?.optString("id")?.takeIf { it.matches(Regex("[a-f0-9]{32}")) }
                        ?: throw IOException("INVALID_FILE_ID")
                    val message = JSONObject().put("type", "message").put("room", room).put("kind", "media").put("fileId", fileId)
                    if (!client.sendJson(message)) throw IOException("انقطع الاتصال أثناء إرسال المرفق")
                }
            } catch (error: Exception) {
                notifyError(error.message ?: "تعذّر رفع المرفق")
            } finally {
                // Cleared in finally so a failed or abandoned upload never leaves attachments
                // blocked.
                _state.update { it.copy(uploading = false) }
            }
        }
    }

    fun reportError(message: String) = notifyError(message)

}
