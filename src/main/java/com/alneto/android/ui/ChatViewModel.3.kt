package com.alneto.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import com.alneto.android.data.ChatRoom
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private var identityEpoch = 0L
    private val client = ChatClient(application)

    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state

    private val _direct = MutableStateFlow(DirectUiState())

    private var peopleSearchQuery: String? = null

    fun refreshDirect() {
        // Skips the load while signed out, while a direct action is busy, or while another load is
        // still running, so loads never overlap.
        if (!_state.value.loggedIn || _direct.value.busy || _direct.value.loading) return
        viewModelScope.launch {
            // The direction falls back to the list's own side, so "recent" entries without one are
            // read as incoming and show the "from" peer.
            fun parseRequests(array: JSONArray?, side: String): List<DirectRequest> = buildList {
                for (i in 0 until (array?.length() ?: 0)) {
                    val item = array?.optJSONObject(i) ?: continue
                    val id = item.optString("id")
                    // Only ids of exactly 32 letters, digits, underscores or hyphens are kept; any
                    // other entry is dropped whole.
                    if (!id.matches(Regex("[A-Za-z0-9_-]{32}"))) continue
                    add(
                        DirectRequest(
                            id = id,
                            peer = item.optString(if (item.optString("direction", side) == "outgoing") "to" else "from"),
                            status = item.optString("status", "pending"),
                            room = item.optString("room").takeIf { value -> value.matches(Regex("direct-[a-f0-9]{24}")) },
                            created = item.optLong("created", 0),
                            direction = item.optString("direction", side),
                        )
                    )
                }
            }

            // The identity epoch is captured before the network call so a response for a previous
            // sign-in can be recognised afterwards.
            val epoch = identityEpoch
            _direct.update { it.copy(loading = true) }
            try {
                val data = client.directState(peopleSearchQuery)
                // Drop results that arrive after the signed-in identity changed.
                if (epoch != identityEpoch) return@launch
                val people = data.optJSONArray("people")
                val incoming = data.optJSONArray("incoming")
                val outgoing = data.optJSONArray("outgoing")
                val recent = data.optJSONArray("recent")
                val conversations = data.optJSONArray("rooms")
                _direct.update {
                    it.copy(
                        loading = false,
                        people = buildList {
                            for (i in 0 until (people?.length() ?: 0)) {
                                val item = people?.optJSONObject(i) ?: continue
                                val key = item.optString("siteKey")
                                // People whose siteKey is not exactly 20 lowercase hex characters
                                // are left out.
                                if (key.matches(Regex("[a-f0-9]{20}"))) add(DirectPerson(key, item.optString("nickname")))
                            }
                        },
                        incoming = parseRequests(incoming, "incoming"),
                        outgoing = parseRequests(outgoing, "outgoing"),
                        recent = parseRequests(recent, "incoming"),
                        rooms = buildList {
                            for (i in 0 until (conversations?.length() ?: 0)) {
                                // Entries that are not objects, or that fromJson maps to null, are
                                // skipped.
                                val room = conversations?.optJSONObject(i)?.let(ChatRoom::fromJson)
                                if (room != null) add(room)
                            }
                        },
                    )
                }
            } catch (e: Exception) {
                // A failure after the identity changed is not shown, so a new user never sees an
                // old error.
                if (epoch == identityEpoch) {
                    val msg = e.message ?: "تعذر تحميل المحادثات"
                    _direct.update { it.copy(loading = false, message = msg) }
                }
            }
        }
    }

    fun createDirect() = directAction {
        val data = client.createDirect()
        // Throws before any state change when the response has no roomInfo.
        val room = data.optJSONObject("roomInfo")?.let(ChatRoom::fromJson) ?: throw IOException("DIRECT_ROOM_MISSING")
        _direct.update { it.copy(inviteUrl = data.optString("inviteUrl"), message = "تم إنشاء محادثة خاصة. يمكنك مشاركة الرابط مع أي شخص.") }
        refreshRooms()
        selectRoom(room.slug)
    }

    fun requestDirect(siteKey: String) = directAction {
        client.requestDirect(siteKey)
        _direct.update { it.copy(message = "تم إرسال الطلب. لن تبدأ المحادثة إلا بعد الموافقة.") }
    }

    fun decideDirect(id: String, accept: Boolean) = directAction {
        val data = client.decideDirect(id, accept)
        val room = data.optJSONObject("room")
        // The room list is refreshed and the room opened only when the response includes a room.
        if (room != null) {
            refreshRooms()
            selectRoom(ChatRoom.fromJson(room).slug)
        }
        _direct.update { it.copy(message = if (accept) "تم قبول طلب المحادثة" else "تم رفض الطلب") }
    }
}
