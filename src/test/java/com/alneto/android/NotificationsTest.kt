/*
 * Turns notifications on, backgrounds the activity, and checks that a room message, a whisper and
 * a chat request each post a notification, then turns notifications off again. Push registration
 * is checked through the server's tokens and the background service through its running flag.
 * While the activity is stopped, until() polls by idling the main looper instead of waiting on
 * compose.
 */
package com.alneto.android

import android.Manifest
import android.os.Looper
import com.alneto.android.ui.BackgroundMessagingService
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.android.StartedServices

/** J24: notifications on and off: push registration, the background messaging service, and notifications of room and private messages and chat requests. */
class NotificationsTest : AppHarness() {
    /** Polls while the activity is in the background (no compose): the main looper runs the socket's events. */
    private fun until(condition: () -> Boolean) {
        // Idles the main looper, checks, then sleeps 50 ms, for up to 300 tries, about 15 s,
        // before failing.
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (condition()) return; Thread.sleep(50) }
        throw AssertionError("condition not met")
    }

    @Test
    fun notificationsOnThenInTheBackgroundThenOff() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        signInAsGuest("سارة")
        openRoom("الغرفة العامة")
        val ali = Peer.guest(server, "علي").apply { join("general") }
        openDrawer()
        click("الإشعارات")
        waitUntil { server.pushTokens.isNotEmpty() }
        waitFor("إشعارات Push مفعّلة للرسائل والمكالمات عند إغلاق التطبيق")
        waitUntil { StartedServices.run(); BackgroundMessagingService.running }
        // The service's own ongoing notification is found by its title.
        until { "Chat Live متصل لاستقبال الرسائل" in notifications() }

        // Pauses and stops the activity; from here on, until() replaces the compose waits.
        app.controller.pause().stop()
        ali.say("general", "هل أنت هنا؟")
        until { "رسالة جديدة في شات لايف" in notifications() }
        // The peer's presence list gives the app user's peerId for the whisper and siteKey for the
        // chat request.
        val sara = ali.await { it.optString("type") == "presence" }.getJSONArray("users").let { users ->
            (0 until users.length()).map(users::getJSONObject).single { it.optString("nickname") == "سارة" }
        }
        ali.send(JSONObject().put("type", "whisper").put("room", "general").put("to", sara.getString("peerId")).put("text", "سر"))
        until { "رسالة خاصة جديدة" in notifications() }
        Peer.guest(server, "بدر").post("/api/direct/request", JSONObject().put("siteKey", sara.getString("siteKey")))
        until { "طلب محادثة جديد · Chat Live" in notifications() }

        // Back in the foreground, the same toggle turns notifications off, which removes the token
        // and stops the service.
        app.controller.start().resume()
        openDrawer()
        click("الإشعارات")
        waitUntil { server.pushTokens.isEmpty() }
        waitUntil { StartedServices.run(); !BackgroundMessagingService.running }
    }
}
