package com.alneto.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import com.alneto.android.data.ChatMessage
import com.alneto.android.data.ChatRoom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val client = ChatClient()
    private val mutableState = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = mutableState
    private val allowedReactions: Set<String>

    fun selectRoom(slug: String, force: Boolean = false) {
        // Slugs other than 1 to 80 lowercase letters, digits or hyphens are ignored.
        if (!slug.matches(Regex("[a-z0-9-]{1,80}"))) return
        val previous = mutableState.value.currentRoom
        // With force set, the same room is reloaded without stopping audio, leaving the call or
        // sending leave.
        if (previous == slug && !force) return
        if (previous != slug) {
            stopAudio()
            leaveCall()
        }

        // Leave is sent only when a previous room exists and the connection is up.
        if (previous != slug && previous.isNotBlank() && mutableState.value.connected) {
            client.send("leave", previous)
        }

        mutableState.update {
            it.copy(
                loadingMessages = true,
                currentRoom = slug,
                messages = emptyList(),
                members = emptyList(),
                typingUsers = emptyList(),
                composerText = "",
                pendingLinkCandidate = null,
                imagePreviews = emptyMap(),
                replyTo = null,
                participantMediaStates = emptyMap(),
                latestCallInvitation = null,
            )
        }
        if (mutableState.value.connected) client.send("join", slug)

        viewModelScope.launch {
            val knownRoom = mutableState.value.rooms.any { it.slug == slug }
            if (!knownRoom) {
                runCatching { client.room(slug) }.onSuccess { room ->
                    if (mutableState.value.currentRoom == slug) {
                        mutableState.update {
                            it.copy(
                                rooms = (listOf(room) + it.rooms)
                                    .distinctBy(ChatRoom::slug)
                                    .take(30),
                            )
                        }
                    }
                }
            }

            runCatching { client.messages(slug) }
                .onSuccess { loaded ->
                    if (mutableState.value.currentRoom != slug) return@onSuccess
                    mutableState.update { it.copy(messages = loaded, loadingMessages = false) }
                    loadImagePreviews(loaded)
                }
                .onFailure {
                    if (mutableState.value.currentRoom != slug) return@onFailure
                    mutableState.update { state -> state.copy(loadingMessages = false) }
                    notifyError(it.message ?: "تعذّر قراءة الرسائل")
                }
        }
    }

    fun sendMessage(text: String): Boolean {
        val room = mutableState.value.currentRoom
        if (room.isBlank() || text.isBlank()) return false
        if (!mutableState.value.connected) {
            notifyError("الاتصال غير متاح حاليًا")
            return false
        }
        val replyTo = mutableState.value.replyTo
        val payload = JSONObject()
            .put("type", "message")
            .put("room", room)
            .put("text", text.trim())
        // A reply id is attached only when the reply target belongs to the room being sent to.
        if (replyTo != null && replyTo.room == room) payload.put("replyTo", replyTo.id)
        return if (client.sendJson(payload)) {
            // The reply target is cleared only after a successful send, so it survives a failed
            // send.
            mutableState.update { it.copy(replyTo = null) }
            true
        } else {
            notifyError("تعذّر إرسال الرسالة")
            false
        }
    }

    fun replyTo(message: ChatMessage?) {
        mutableState.update {
            it.copy(replyTo = message?.takeIf { item -> item.room == it.currentRoom })
        }
    }

    fun reactTo(message: ChatMessage, emoji: String) {
        if (emoji !in allowedReactions) return
        val room = mutableState.value.currentRoom
        if (message.room != room) return
        viewModelScope.launch {
            runCatching { client.react(message.room, message.id, emoji) }
                .onSuccess { result ->
                    val mine = result.optString("myReaction").takeIf(String::isNotBlank)
                    val counts = result.optJSONObject("reactions")?.let { data ->
                        data.keys().asSequence().mapNotNull { key ->
                            val value = data.optInt(key)
                            // Zero or negative counts are dropped, so a reaction whose count is
                            // missing or not a number never shows.
                            if (value > 0) key to value else null
                        }.toMap()
                    }.orEmpty()
                    mutableState.update { state ->
                        state.copy(
                            messages = state.messages.map {
                                if (it.id == message.id) {
                                    it.copy(reactions = counts, myReaction = mine)
                                } else {
                                    it
                                }
                            },
                        )
                    }
                }
                .onFailure { notifyError(it.message ?: "تعذّر التفاعل") }
        }
    }

}
