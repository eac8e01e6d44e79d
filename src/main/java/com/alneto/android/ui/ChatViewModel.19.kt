package com.alneto.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import com.alneto.android.data.ChatMessage
import com.alneto.android.data.ChatNotifications
import com.alneto.android.data.ChatRoom
import com.alneto.android.data.PrivateMessage
import com.alneto.android.data.toMemberList
import com.alneto.android.data.toMessageList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val client = ChatClient()
    private val media = NativeRoomCall(application, client)
    private val notifier = ChatNotifications(application)

    /**
     * Marked volatile so a write from another thread is seen when events are handled.
     */
    @Volatile
    private var foreground = false
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state

    // Reacts to incoming chat socket events by updating the UI state or the active call.
    private fun handleEvent(data: JSONObject) {
        val type = data.optString("type")
        val room = data.optString("room")
        when (type) {
            "direct-request" -> {
                refreshDirect()
                if (!foreground) notifier.displayDirectRequest() else notifyError("لديك طلب محادثة جديد من " + data.optString("from"))
            }
            "direct-request-updated" -> {
                refreshDirect()
                // After an accepted request, the rooms are reloaded before the direct room is
                // selected; any failure in either step is shown as an error.
                if (data.optString("status") == "accepted") viewModelScope.launch { runCatching { refreshRooms(); selectRoom(room) }.onFailure { error -> notifyError(error.message ?: "تعذر فتح المحادثة") } }
            }
            "direct-joined" -> refreshDirect()
            "presence" -> if (room == state.value.currentRoom) {
                val members = data.optJSONArray("users")?.toMemberList().orEmpty()
                _state.update { it.copy(members = members) }
            }
            "presence-delta" -> if (room == state.value.currentRoom) {
                val upserts = data.optJSONArray("upserts")?.toMemberList().orEmpty()
                val removed = data.optJSONArray("removed").let { array ->
                    (0 until (array?.length() ?: 0)).mapNotNull { array?.optString(it) }.toSet()
                }
                // Members named in removed, and any member being upserted, are dropped first, then
                // the upserts are appended, so each siteKey appears once and updated members move
                // to the end.
                _state.update { current ->
                    current.copy(members = current.members.filterNot { member -> member.siteKey in removed || upserts.any { it.siteKey == member.siteKey } } + upserts)
                }
            }
            "joined" -> {
                refreshPersonal()
                if (room == state.value.currentRoom) {
                    val messages = data.optJSONArray("messages")?.toMessageList().orEmpty()
                    val nextRoom = data.optJSONObject("roomInfo")?.let(ChatRoom::fromJson)
                    _state.update { current ->
                        val rooms = if (nextRoom == null) {
                            current.rooms
                        } else {
                            // When roomInfo is absent or does not parse, the room list is kept
                            // unchanged.
                            current.rooms.map { if (it.slug == room) nextRoom else it }
                        }
                        current.copy(
                            messages = messages,
                            rooms = rooms,
                            selfSenderKey = data.optString("selfSenderKey")
                        )
                    }
                    loadImagePreviews(messages)
                    restoreMediaAfterRoomRejoin(room)
                } else {
                    // A join reply for a room that is no longer current is answered with a leave,
                    // so switching rooms before the reply arrives does not leave the client joined
                    // to both.
                    client.send("leave", room)
                }
            }
            "call-left" -> {
                if (room == state.value.currentRoom) {
                    _state.update { current ->
                        current.copy(visibleMediaParticipants = current.visibleMediaParticipants.filter { it.peerId != data.optString("peerId") })
                    }
                }
                // The visible participant list follows the current room, while the media session
                // follows its own room, so each is checked separately.
                if (room == media.state.value.room) media.removePeer(data.optString("peerId"))
            }
            "call-state" -> {
                val participants = data.optJSONArray("participants") ?: JSONArray()
                val parsed = callParticipantsFromJson(participants)
                if (room == state.value.currentRoom) {
                    _state.update { it.copy(visibleMediaParticipants = parsed) }
                    // Listening starts automatically once another participant has audio; with no
                    // such participant, a listen-only session in this room is ended.
                    if (parsed.any { it.peerId != state.value.selfPeerId && it.hasAudio }) autoListenToRoom(room, parsed.filter { it.hasAudio })
                    else if (media.state.value.listeningOnly && media.state.value.room == room) leaveCall()
                }
                if (room == media.state.value.room) media.onCallState(participants)
            }
            "call-peers" -> if (room == media.state.value.room) media.onPeers(data.optJSONArray("peers") ?: JSONArray())
            "call-peer" -> {
                val participant = data.optJSONObject("participant")
                // The call notification is shown only for direct rooms the media session is not
                // already in, while in the background, and only for a participant with audio.
                if (room.startsWith("direct-") && media.state.value.room != room && !foreground && participant != null && participant.optBoolean("hasAudio")) {
                    notifier.displayCall(room, participant.optString("nickname"))
                }
            }
            "signal" -> if (room == media.state.value.room) data.optJSONObject("payload")?.let { media.onSignal(data.optString("from"), it) }
            "call-invite-declined" -> if (room == state.value.currentRoom) notifyError(data.optString("nickname").take(60) + " رفض دعوة المكالمة")
            "message" -> if (room == state.value.currentRoom) {
                data.optJSONObject("message")?.let { item ->
                    val message = ChatMessage.fromJson(item) ?: return@let
                    // A message counts as our own if the sender peer id matches, or if the sender
                    // key matches and is non-empty, so two empty keys never match.
                    val own = data.optString("senderPeerId") == state.value.selfPeerId ||
                        (message.senderKey.isNotEmpty() && message.senderKey == state.value.selfSenderKey)
                    val viewed = if (own) {
                        message.copy(mine = true)
                    } else message
                    if (!own && !foreground) notifier.display(room, false)
                    // Duplicates by id are ignored, and the list keeps only the newest 250
                    // messages.
                    _state.update { current ->
                        if (current.messages.any { it.id == message.id }) {
                            current
                        } else {
                            current.copy(messages = (current.messages + viewed).takeLast(250))
                        }
                    }
                    loadImagePreviews(listOf(viewed))
                }
            }
            "message-removed", "message-deleted" -> if (room == state.value.currentRoom) {
                // A missing id falls back to messageId; if both are absent the id is 0.
                val id = data.optLong("id", data.optLong("messageId"))
                _state.update { it.copy(messages = it.messages.filterNot { message -> message.id == id }) }
            }
            "message-reactions" -> if (room == state.value.currentRoom) {
                val id = data.optLong("id")
                val reactionsObject = data.optJSONObject("reactions")
                val reactions = mutableMapOf<String, Int>()
                if (reactionsObject != null) {
                    val keys = reactionsObject.keys()
                    while (keys.hasNext()) {
                        val symbol = keys.next()
                        val count = reactionsObject.optInt(symbol)
                        // The reaction map is rebuilt from scratch and replaces the old one,
                        // dropping symbols whose count is zero or negative.
                        if (count > 0) reactions[symbol] = count
                    }
                }
                _state.update { current ->
                    current.copy(messages = current.messages.map { message ->
                        if (message.id == id) message.copy(reactions = reactions) else message
                    })
                }
            }

            "whisper" -> if (room == state.value.currentRoom) {
                val packet = PrivateMessage.fromJson(data)
                // A whisper whose peerId is not exactly 16 lowercase hex characters is dropped,
                // and the return leaves handleEvent without notifying or storing it.
                if (!Regex("[a-f0-9]{16}").matches(packet.peerId)) return
                if (!packet.mine && !foreground) notifier.display(room, true)
                // Each peer's private thread is deduplicated by id and capped at its newest 100
                // entries.
                _state.update { current ->
                    val newMessages = current.privateMessages[packet.peerId].orEmpty().let { entries ->
                        if (entries.any { it.id == packet.id }) entries else (entries + packet).takeLast(100)
                    }
                    current.copy(privateMessages = current.privateMessages + (packet.peerId to newMessages))
                }
            }
            "error" -> {
                val code = data.optString("error", "CHAT_ERROR")
                // The call is left only when it is active and in the room whose trial expired.
                if (code == "DIRECT_MEDIA_TRIAL_EXPIRED" && media.state.value.active && media.state.value.room == room) leaveCall()
                // The return skips the error notice, so a listen-only session that finds no active
                // media simply ends without showing an error.
                if (code == "NO_ACTIVE_MEDIA_TO_LISTEN" && media.state.value.listeningOnly) { leaveCall(); return }
                // These codes end the media session in this room but still fall through to the
                // error notice.
                if (room == media.state.value.room && code in setOf("MEDIA_RESTRICTED", "REGISTER_TO_UNLOCK_MEDIA", "VOICE_ROOM_FULL", "ROOM_VIDEO_NOT_ALLOWED", "ROOM_VOICE_NOT_ALLOWED", "CHAT_BUSY_TRY_LATER", "DIRECT_MEDIA_TRIAL_EXPIRED")) leaveCall()
                val message = when (code) {
                    "TEXT_RESTRICTED" -> "إرسال الرسائل مقيد في هذه الغرفة"
                    "DIRECT_MEDIA_TRIAL_EXPIRED" -> "انتهت مدة الغرفة للصوت والفيديو؛ الرسائل النصية متاحة"
                    "ROOM_FULL" -> "الغرفة ممتلئة الآن"
                    "ROOM_ACCESS_DENIED" -> "هذه الغرفة تتطلب عضوية أو صلاحية خاصة"
                    else -> code
                }
                notifyError(message)
                if (room == state.value.currentRoom && code == "ROOM_ACCESS_DENIED") selectRoom("general")
            }
            "ready" -> _state.update { it.copy(selfPeerId = data.optString("peerId")) }
            "direct-media-trial" -> _state.update { current ->
                current.copy(rooms = current.rooms.map { item ->
                    if (item.slug != room) item else item.copy(
                        directMediaTrialStarted = true,
                        directMediaTrialExpiresAt = data.optLong("expiresAt").takeIf { it > 0 },
                        directMediaTrialRemainingMs = data.optLong("remainingSeconds") * 1000L,
                        directMediaTrialLimitMs = data.optLong("limitMs").takeIf { it > 0L },
                        mediaTier = data.optString("tier"),
                        mediaScope = data.optString("scope")
                    )
                })
            }
            "voice-removed" -> if (room == media.state.value.room) {
                leaveCall()
                if (data.optString("reason") == "DIRECT_MEDIA_TRIAL_EXPIRED") {
                    _state.update { current ->
                        current.copy(rooms = current.rooms.map { item ->
                            if (item.slug == room) item.copy(
                                directMediaTrialStarted = true,
                                directMediaTrialExpiresAt = System.currentTimeMillis() - 1,
                                directMediaTrialRemainingMs = 0L
                            ) else item
                        })
                    }
                    notifyError("انتهت مدة مشاركة الصوت والفيديو للغرفة؛ يمكنك متابعة الرسائل")
                } else notifyError("تم إنهاء مشاركة الصوت والفيديو")
            }
            "room-request-updated" -> refresh()
            "room-access-revoked" -> if (room == state.value.currentRoom) { notifyError("لم يعد الدخول إلى هذه الغرفة متاحًا"); selectRoom("general") }
            "room-counts" -> {
                val online = data.optInt("online")
                _state.update { current ->
                    current.copy(rooms = current.rooms.map { item ->
                        if (item.slug == room) item.copy(visitors = online) else item
                    })
                }
            }
            "kicked" -> if (room == state.value.currentRoom) { notifyError("لم يعد الدخول إلى هذه الغرفة متاحًا"); selectRoom("general") }
        }
    }

}
