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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J21: the live socket brings messages, presence, reactions and removals; a lost socket is retried after a delay, and the retry button reconnects at once. */
class LiveConnectionTest : AppHarness() {
    /** Fails the app's live socket, as a lost network does. */
    private fun dropSocket(): Long {
        val client = ViewModelProvider(app.activity)[ChatViewModel::class.java].client
        (ChatClient::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(client) as WebSocket).cancel()
        return SystemClock.uptimeMillis()
    }

    @Test
    fun liveEventsThenReconnect() {
        signInAsGuest("سارة")
        openRoom("الغرفة العامة")
        compose.onNodeWithContentDescription("مزيد من خيارات الغرفة").performClick()
        click("أعضاء الغرفة")
        val ali = Peer.guest(server, "علي")
        ali.join("general")
        waitFor("👤 علي")
        ali.say("general", "خبر عاجل")
        waitFor("خبر عاجل")
        val id = ali.await { it.optString("type") == "message" }.getJSONObject("message").getLong("id")
        ali.post("/api/rooms/general/messages/$id/reactions", JSONObject().put("emoji", "❤️"))
        waitFor("❤️ 1")
        ali.post("/api/rooms/general/messages/$id/delete")
        waitUntil { !shown("خبر عاجل") }
        ali.close()
        waitUntil { !shown("👤 علي") }

        // Retried by itself once the first delay (1.5 s) has passed, not before.
        val looper = shadowOf(Looper.getMainLooper())
        val dropped = dropSocket()
        waitFor("غير متصل")
        looper.idleFor(Duration.ofMillis(1_400 - (SystemClock.uptimeMillis() - dropped)))
        Thread.sleep(500)
        assertTrue(shown("غير متصل"))
        waitUntil { looper.idleFor(Duration.ofMillis(100)); !shown("غير متصل") }

        // The retry button reconnects without waiting for the delay.
        val again = dropSocket()
        click("إعادة الاتصال")
        waitUntil { !shown("غير متصل") }
        assertTrue(SystemClock.uptimeMillis() - again < 1_500)
        val peer = Peer.guest(server, "منى").apply { join("general") }
        peer.say("general", "عدت؟")
        waitFor("عدت؟")
    }
}
