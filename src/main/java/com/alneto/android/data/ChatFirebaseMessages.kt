/*
 * Handles Firebase push events: a new token is registered with the chat server in the background,
 * and data messages become local notifications chosen by their "type" field. Both handlers return
 * early unless notifications are enabled and a stored session loads.
 */
package com.alneto.android.data

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChatFirebaseMessages : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        val app = application
        if (!ChatNotifications(app).enabled || SecureSessionStore(app).load() == null) return
        CoroutineScope(Dispatchers.IO).launch {
            // runCatching discards any registration failure so it cannot crash the IO coroutine.
            runCatching { ChatClient(app).registerPush(ChatPushTransport.deviceId(app), token) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val app = application
        if (!ChatNotifications(app).enabled || SecureSessionStore(app).load() == null) return
        // Messages without "type" are dropped, and unknown types match no branch below.
        val type = message.data["type"] ?: return
        val room = message.data["room"].orEmpty()
        val notifications = ChatNotifications(app)
        // A missing room becomes empty, which fails both room checks; message events need
        // "direct-" followed by exactly 24 lowercase hex characters.
        when (type) {
            "accepted", "message" -> if (room.matches(Regex("direct-[a-f0-9]{24}"))) notifications.display(room, true)
            "request" -> notifications.displayDirectRequest()
            "call" -> if (IncomingCallRules.validRoom(room)) notifications.displayCall(room, message.data["callerName"].orEmpty())
        }
    }
}
