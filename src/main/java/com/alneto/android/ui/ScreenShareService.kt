/*
 * Holds screen capture while the phone's screen is shared in a call: a foreground service of type
 * mediaProjection, which Android requires before a MediaProjection may capture. start() promotes
 * it; ready (also read as isRunning) turns true once the promotion succeeded, and the view model
 * waits for it before NativeRoomCall starts capturing. The notification's stop action and
 * onDestroy both report through onStopRequested; callers clear it before an app-initiated stop.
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

class ScreenShareService : Service() {
    companion object {
        private const val ID = 70251
        private const val CHANNEL = "chatlive_screen_share"
        private const val START = "com.alneto.android.SCREEN_SHARE_START"
        private const val STOP = "com.alneto.android.SCREEN_SHARE_STOP"

        /** Whether the service has been promoted to the foreground with the mediaProjection type. */
        @Volatile
        var ready: Boolean = false
            private set

        val isRunning: Boolean get() = ready

        /** Invoked when sharing is stopped from the notification or the service is destroyed. */
        @Volatile
        var onStopRequested: (() -> Unit)? = null

        @JvmName("replaceOnStopRequested") fun setOnStopRequested(action: (() -> Unit)?) { onStopRequested = action }

        fun start(context: Context) {
            context.startForegroundService(Intent(context, ScreenShareService::class.java).setAction(START))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ScreenShareService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "مشاركة الشاشة", NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == STOP) {
            onStopRequested?.invoke()
            stopSelf()
            return START_NOT_STICKY
        }
        // Request codes 5 and 6 stay distinct from the call service's 1 and 2 and the messaging
        // service's 3 and 4.
        val open = PendingIntent.getActivity(
            this,
            5,
            Intent(this, MainActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ).putExtra("chatlive_open_call", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getService(
            this,
            6,
            Intent(this, ScreenShareService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val note = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_video)
            .setContentTitle("Chat Live — مشاركة الشاشة")
            .setContentText("شاشتك مرئية للمشاركين")
            .setContentIntent(open)
            .addAction(R.drawable.ic_stop, "إيقاف مشاركة الشاشة", stop)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            } else {
                startForeground(ID, note)
            }
            ready = true
        } catch (e: RuntimeException) {
            stopSelf()
            throw e
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        ready = false
        onStopRequested?.invoke()
        super.onDestroy()
    }
}
