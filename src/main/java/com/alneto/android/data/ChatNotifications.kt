/*
 * Posts system notifications for chat events: new room or private messages, requests to start a
 * private chat, and incoming calls. Construction registers a normal channel for messages and a
 * high-importance channel for calls. Every display method first checks the stored opt-in switch
 * and, on Android 13 and later, the notification permission. Each notification opens MainActivity
 * with a view URI. Notification ids are derived from the room name, so a newer post of the same
 * kind replaces the older one, and cancelCall can find a call notification again.
 */
package com.alneto.android.data

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.alneto.android.MainActivity
import com.alneto.android.R

class ChatNotifications(private val application: Application) {
    private val manager = application.getSystemService(NotificationManager::class.java)
    private val channel = "chat_live_socket_events"
    private val callChannel = "chat_live_incoming_calls_v1"
    /**
     * Holds the opt-in switch. It reads false until something sets it, so by default every display
     * method returns without posting.
     */
    private val settings = application.getSharedPreferences("chat_live_notifications", Context.MODE_PRIVATE)
    var enabled: Boolean
        get() = settings.getBoolean("enabled", false)
        set(value) = settings.edit().putBoolean("enabled", value).apply()

    init {
        manager.createNotificationChannel(
            NotificationChannel(channel, "شات لايف: الرسائل", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "رسائل الغرف والرسائل الخاصة أثناء عمل الاتصال" }
        )
        manager.createNotificationChannel(
            NotificationChannel(callChannel, "شات لايف: مكالمات واردة", NotificationManager.IMPORTANCE_HIGH)
                .apply {
                    description = "طلبات مكالمات الصوت والفيديو في المحادثات الخاصة"
                    // On the lock screen, call notifications show only their public form.
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                }
        )
    }

    fun displayDirectRequest() {
        if (!enabled) return
        // From API 33, posting needs the POST_NOTIFICATIONS grant. On older versions the check is
        // skipped.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                application,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        val intent = Intent(Intent.ACTION_VIEW, "https://rooms.example/ar/start?direct=1".toUri(), application, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The same fixed number serves as the request code and the notification id. A second
        // request therefore replaces the first rather than stacking.
        val pending = PendingIntent.getActivity(application, 61814, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(application, channel)
            .setSmallIcon(R.drawable.ic_chat)
            .setContentTitle("طلب محادثة جديد · Chat Live")
            .setContentText("شخص متصل يريد بدء محادثة خاصة. اضغط لمراجعة الطلب.")
            .setContentIntent(pending).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE).build()
        manager.notify(61814, notification)
    }

    fun displayCall(room: String, callerName: String = "شخص متصل") {
        if (!enabled) return
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                application,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        // Room names that IncomingCallRules rejects never reach the URI path.
        if (!IncomingCallRules.validRoom(room)) return
        val caller = IncomingCallRules.callerName(callerName)
        val intent = Intent(
            Intent.ACTION_VIEW,
            "https://rooms.example/ar/room/$room?call=1".toUri(),
            application,
            MainActivity::class.java
        ).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        // The request code equals callNotificationId(room). For example, a room whose hashCode is
        // 100 gets 5121 both here and as the notification id. Int addition wraps on overflow.
        val pending = PendingIntent.getActivity(
            application,
            room.hashCode() + 5021,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The offset is one higher than the content intent's, so the decline broadcast gets its
        // own PendingIntent instead of overwriting the accept one. The room travels as an extra.
        val decline = PendingIntent.getBroadcast(
            application,
            room.hashCode() + 5022,
            Intent(application, ChatCallActionReceiver::class.java)
                .setAction(ChatCallActionReceiver.ACTION_DECLINE)
                .putExtra("room", room),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The accept action reuses the content intent, so tapping the body or "accept" both open
        // the room with call=1. If the call is unanswered, the notification is removed after 60
        // seconds.
        val notification = NotificationCompat.Builder(application, callChannel)
            .setSmallIcon(R.drawable.ic_microphone)
            .setContentTitle("مكالمة واردة من $caller")
            .setContentText("قبول يفتح المحادثة — الميكروفون والكاميرا لن يُشغّلا تلقائيًا")
            .setContentIntent(pending)
            .addAction(R.drawable.ic_chat, "قبول", pending)
            .addAction(R.drawable.ic_stop, "رفض", decline)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true).setTimeoutAfter(60_000)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL).build()
        manager.notify(callNotificationId(room), notification)
    }

    fun cancelCall(room: String) {
        // Invalid names are ignored. Valid ones map to the id displayCall used.
        if (IncomingCallRules.validRoom(room)) manager.cancel(callNotificationId(room))
    }

    private fun callNotificationId(room: String): Int = room.hashCode() + 5021

    fun display(room: String, isPrivate: Boolean) {
        if (!enabled) return
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(application, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        // The regex must match the whole name: 1 to 80 lowercase letters, digits or hyphens.
        // Anything else, including an empty name, posts nothing.
        if (!Regex("[a-z0-9-]{1,80}").matches(room)) return
        val intent = Intent(Intent.ACTION_VIEW, "https://rooms.example/ar/room/$room".toUri(), application, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // For example, hashCode 100 gives id 100 for room messages and 101 for private ones. This
        // keeps the two kinds apart, while each new message of a kind replaces the last.
        val requestCode = room.hashCode() + if (isPrivate) 1 else 0
        val pending = PendingIntent.getActivity(application, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(application, channel)
            .setSmallIcon(R.drawable.ic_chat)
            .setContentTitle(if (isPrivate) "رسالة خاصة جديدة" else "رسالة جديدة في شات لايف")
            .setContentText("افتح التطبيق لقراءة الرسالة")
            .setContentIntent(pending).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE).build()
        manager.notify(requestCode, notification)
    }
}
