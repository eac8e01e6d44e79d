/*
 * Keeps a call alive in the foreground with microphone, and optionally camera, access. The
 * companion start sends START or VIDEO. promoteCamera sends VIDEO to the running service, and
 * onStartCommand then re-promotes it with the camera type added. Every non-END start reposts the
 * same notification ID, so the notification is replaced rather than duplicated. The END action
 * from the notification and onDestroy both report through onEndCall. stop() clears onEndCall
 * first, so an app-initiated stop stays silent.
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

/**
 * Keeps an active audio/video call running in the foreground while the app is
 * in the background, with an ongoing-call notification that can reopen the
 * call or end it.
 */
class CallForegroundService : Service() {
    companion object {
        private const val ID = 70211
        private const val CHANNEL = "chatlive_ongoing_calls"
        private const val START = "com.alneto.android.CALL_START"
        private const val VIDEO = "com.alneto.android.CALL_VIDEO"
        private const val END = "com.alneto.android.CALL_END"

        /** Whether the service has been promoted to the foreground. */
        @Volatile
        var running: Boolean = false
            private set

        /** Invoked when the call is ended from the notification or the service is destroyed. */
        @Volatile
        var onEndCall: (() -> Unit)? = null

        @JvmName("replaceOnEndCall") fun setOnEndCall(action: (() -> Unit)?) { onEndCall = action }

        /**
         * With camera true the VIDEO action is sent, which yields the microphone plus camera type
         * in onStartCommand.
         */
        fun start(context: Context, camera: Boolean) {
            val intent = Intent(context, CallForegroundService::class.java)
                .setAction(if (camera) VIDEO else START)
            context.startForegroundService(intent)
        }

        /**
         * Uses plain startService, not startForegroundService. The VIDEO action then re-runs
         * startForeground with the camera type under the same notification ID.
         */
        fun promoteCamera(context: Context) {
            context.startService(
                Intent(context, CallForegroundService::class.java).setAction(VIDEO),
            )
        }

        fun stop(context: Context) {
            // Cleared before stopService, so the onEndCall call in onDestroy finds null and the
            // caller is not told about a stop it started itself.
            onEndCall = null
            context.stopService(Intent(context, CallForegroundService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "مكالمات Chat Live",
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = "استمرار المكالمات الصوتية والفيديو أثناء استخدام تطبيقات أخرى" },
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // END arrives only through the notification's end action PendingIntent.
        if (intent?.action == END) {
            onEndCall?.invoke()
            stopSelf()
            return START_NOT_STICKY
        }
        // A null intent or any other action counts as microphone-only, so a START sent after VIDEO
        // drops the camera type again.
        val wantCamera = intent?.action == VIDEO
        // Request codes 1 and 2 stay distinct from the messaging service's 3 and 4, so
        // FLAG_UPDATE_CURRENT never overwrites those intents.
        val open = PendingIntent.getActivity(
            this,
            1,
            Intent(this, MainActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ).putExtra("chatlive_open_call", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val end = PendingIntent.getService(
            this,
            2,
            Intent(this, CallForegroundService::class.java).setAction(END),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val note = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_microphone)
            .setContentTitle("Chat Live — مكالمة جارية")
            .setContentText("المكالمة مستمرة في الخلفية · اضغط للعودة إليها")
            .setContentIntent(open)
            .addAction(R.drawable.ic_stop, "إنهاء المكالمة", end)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .build()
        // Example: for VIDEO the type is MICROPHONE or CAMERA, both bits set; for START it is
        // MICROPHONE or 0, which is microphone only.
        val foregroundType =
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                if (wantCamera) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
        try {
            // Typed startForeground is used from API 30; earlier versions use the two-argument
            // form with no type.
            if (Build.VERSION.SDK_INT >= 30) {
                startForeground(ID, note, foregroundType)
            } else {
                startForeground(ID, note)
            }
            running = true
        } catch (e: RuntimeException) {
            // Don't stay started when the foreground promotion failed.
            stopSelf()
            throw e
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // running is reset before the callback, so code run from onEndCall already sees the
        // service as stopped.
        running = false
        onEndCall?.invoke()
        super.onDestroy()
    }
}
