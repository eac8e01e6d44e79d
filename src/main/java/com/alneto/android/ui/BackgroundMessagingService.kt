/*
 * Runs a foreground service that keeps the app alive for incoming messages and chat requests, but
 * only while the ChatNotifications setting is enabled. Callers use the companion start and stop
 * functions. Every start runs onStartCommand, which either shuts the service down or posts an
 * ongoing notification and promotes the service to the foreground. The notification's stop button
 * sends the STOP action back to the same service, which turns the setting off and calls onDisable.
 * The running flag is true only between a successful foreground promotion and onDestroy.
 */
package com.alneto.android.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.alneto.android.MainActivity
import com.alneto.android.R
import com.alneto.android.data.ChatNotifications

class BackgroundMessagingService : Service() {
    companion object {
        /**
         * Notification ID used by startForeground; it differs from the call service's ID, so both
         * ongoing notifications can show at once.
         */
        private const val ID = 70331
        private const val CHANNEL = "chatlive_connected_messaging"
        private const val START = "com.alneto.android.MESSAGES_START"
        private const val STOP = "com.alneto.android.MESSAGES_STOP"
        /**
         * Set only inside the service and read from other threads, hence Volatile; it stays false
         * if startForeground throws.
         */
        @Volatile
        var running: Boolean = false
            private set

        /**
         * Called only from the notification's stop action, after the setting has been switched
         * off.
         */
        @Volatile
        var onDisable: (() -> Unit)? = null

        /**
         * startForegroundService is required because onStartCommand promotes the service. Any
         * action other than STOP, including START, takes the enabled path.
         */
        fun start(context: Context) {
            context.startForegroundService(
                Intent(context, BackgroundMessagingService::class.java).setAction(
                    START,
                ),
            )
        }

        fun stop(context: Context) {
            // Cleared first, so a caller that stops the service itself is not called back by a
            // later STOP intent.
            onDisable = null
            context.stopService(Intent(context, BackgroundMessagingService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Runs once per service instance, before the first onStartCommand, so the channel exists
        // before the notification is built on it.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "Chat Live — الاتصال بالخلفية",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "يعرض استمرار الاتصال للرسائل وطلبات المحادثة أثناء استخدام تطبيقات أخرى"
            },
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The disabled setting persists, so later start calls end at the enabled check below
        // without posting a notification.
        if (intent?.action == STOP) {
            ChatNotifications(application).enabled = false
            onDisable?.invoke()
            stopSelf()
            return START_NOT_STICKY
        }
        // The background connection is only kept while notifications are enabled.
        if (!ChatNotifications(application).enabled) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Request codes 3 and 4 keep these PendingIntents apart from each other and from the call
        // service's codes 1 and 2. CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity
        // instead of stacking a new one.
        val open = PendingIntent.getActivity(
            this,
            3,
            Intent(this, MainActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ).putExtra("chatlive_open_direct", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getService(
            this,
            4,
            Intent(this, BackgroundMessagingService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val note = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_chat)
            .setContentTitle("Chat Live متصل لاستقبال الرسائل")
            .setContentText("طلبات المحادثات والتنبيهات ستصل طالما الاتصال يعمل")
            .setContentIntent(open)
            .addAction(R.drawable.ic_stop, "إيقاف اتصال الخلفية", stop)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
        try {
            // From API 34 the foreground type is passed explicitly as remote messaging; older
            // versions use the untyped call.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(
                    ID,
                    note,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
                )
            } else {
                startForeground(ID, note)
            }
            running = true
        } catch (e: RuntimeException) {
            // Don't stay started when the foreground promotion failed.
            stopSelf()
            // The exception is rethrown after stopSelf, so the failure still reaches the system.
            throw e
        }
        // NOT_STICKY means the system does not restart the service after killing it, so callers
        // must call start again.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }
}
