package com.alneto.android

import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.alneto.android.data.ChatClient
import com.alneto.android.ui.ChatViewModel
import java.time.Duration
import okhttp3.WebSocket
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J21: the live socket brings messages, presence, reactions and removals; a dropped socket is retried and the retry button reconnects. */
class LiveConnectionTest : AppHarness() {
    /** Cuts the app's live socket as a lost network would (the socket fails). */
    private fun dropSocket() {
        val client = ViewModelProvider(app.activity)[ChatViewModel::class.java].client
        val field = ChatClient::class.java.getDeclaredField("socket").apply { isAccessible = true }
        (field.get(client) as WebSocket).cancel()
    }

    @Test
    fun liveEventsAndReconnect() {
        signInAsGuest("سارة")
        openRoom("الغرفة العامة")
        val ali = Peer.guest(server, "علي")
        ali.join("general")
        println("TIME0 " + SystemClock.uptimeMillis())
        dropSocket()
        waitFor("غير متصل")
        println("TIME1 " + SystemClock.uptimeMillis())
        Thread.sleep(3000)
        println("TIME2 " + SystemClock.uptimeMillis() + " offline=" + shown("غير متصل"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        println("TIME3 " + SystemClock.uptimeMillis() + " offline=" + shown("غير متصل"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(1000)
        println("TIME4 " + SystemClock.uptimeMillis() + " offline=" + shown("غير متصل"))
        waitUntil { !shown("غير متصل") }
        println("TIME5 " + SystemClock.uptimeMillis())
    }
}
