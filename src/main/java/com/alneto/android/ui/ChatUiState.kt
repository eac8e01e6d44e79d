/*
 * Holds the chat screen's whole state as one immutable value: every property is a val, so any
 * change needs a new instance, such as one made with copy. The defaults describe a screen that is
 * still loading, logged out and disconnected, with no rooms, messages or members yet. The only
 * derived value is the title, which is worked out from rooms and currentRoom.
 */
package com.alneto.android.ui

import android.graphics.Bitmap
import com.alneto.android.data.ChatMember
import com.alneto.android.data.ChatMessage
import com.alneto.android.data.ChatRoom
import com.alneto.android.data.DeviceAccount
import com.alneto.android.data.PrivateMessage
import org.json.JSONObject

/**
 * Several flags (loading, busy, connecting, isLoading, working, loadingRoom, historyLoading,
 * uploading) are kept apart and can be true together. Only loading starts true.
 */
data class ChatUiState(
    val loading: Boolean = true,
    val busy: Boolean = false,
    val loggedIn: Boolean = false,
    val nickname: String = "",
    val account: JSONObject? = null,
    val savedAccounts: List<DeviceAccount> = emptyList(),
    val suggestedGuestName: String = "ضيف 1",
    val addingAccount: Boolean = false,
    val connected: Boolean = false,
    val historyLoading: Boolean = false,
    val rooms: List<ChatRoom> = emptyList(),
    val currentRoom: String = "",
    val messages: List<ChatMessage> = emptyList(),
    val members: List<ChatMember> = emptyList(),
    val visibleMediaParticipants: List<NativeCallParticipant> = emptyList(),
    val selfPeerId: String = "",
    val selfSenderKey: String = "",
    val privatePeer: ChatMember? = null,
    val privateMessages: Map<String, List<PrivateMessage>> = emptyMap(),
    val replyTo: ChatMessage? = null,
    val imagePreviews: Map<String, Bitmap> = emptyMap(),
    val uploading: Boolean = false,
    val playingAudioId: String? = null,
    val audioState: String = "idle",
    val audioDuration: Int = 0,
    val audioPosition: Int = 0,
    val notificationsEnabled: Boolean = false,
    val backgroundNotificationStatus: String = "",
    val verificationEmail: String? = null,
    val otpEmail: String? = null,
    val verificationNotice: String? = null,
    val accountRegisterAfterEmail: Boolean = false,
    val connecting: Boolean = false,
    val isLoading: Boolean = false,
    val working: Boolean = false,
    val loadingRoom: Boolean = false,
    val selectedProfile: ChatMember? = null,
    val reactions: Map<Long, Map<String, Int>> = emptyMap(),
    val mediaSlots: Map<String, Int> = emptyMap(),
    val participantMediaStates: Map<String, NativeCallParticipant> = emptyMap(),
    val latestCallInvitation: String? = null,
    val typingUsers: List<String> = emptyList(),
    val composerText: String = "",
    val pendingLinkCandidate: String? = null,
    val error: String? = null
) {
    // This is computed on each read from the room whose slug equals currentRoom. It is declared in
    // the body, so equals, copy and toString leave it out. At start, currentRoom is empty and
    // rooms is empty, so no room matches and the fixed fallback is shown.
    val title: String
        get() = rooms.firstOrNull { it.slug == currentRoom }?.title ?: "شات لايف"
}
