/*
 * Runs the app's call screens under Robolectric against a test server, with a guest peer playing
 * the other participant by sending and awaiting raw socket JSON. The top-level helpers grant
 * runtime permissions, list the shown notifications keyed by title, wait for a call-state event
 * about one participant, and set up a direct chat between an account and a guest. In each test the
 * peer joins the call first, the app's controls are then clicked, and both the screen and what the
 * peer receives are checked, so the order of peer actions and clicks matters.
 */
package com.alneto.android

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.alneto.android.ui.CallForegroundService
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.android.PushDelivery
import stubs.android.StartedServices

/**
 * Grants through the shadow application, so the app's permission checks pass with no prompt; each
 * test here calls it before signing in.
 */
fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

/** The notifications on show, by title. */
fun notifications(): Map<String, Notification> = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
    .allNotifications.associateBy { it.extras.getString(Notification.EXTRA_TITLE).orEmpty() }

/** The call state the server last sent [peer] about the participant [nickname], once [match] holds. */
fun Peer.awaitCall(nickname: String, match: (JSONObject) -> Boolean) = await { event ->
    event.optString("type") == "call-state" && event.getJSONArray("participants").let { all ->
        (0 until all.length()).map(all::getJSONObject).any { it.optString("nickname") == nickname && match(it) }
    }
}

/** A direct chat between a registered account (returned cookie) and a guest [peer]; returns the room's slug. */
fun directRoom(me: String, peer: Peer): String {
    // Only the part after /j/ is kept, as the token the join path takes.
    val invite = peer.post("/api/direct/create").getString("inviteUrl").substringAfter("/j/")
    // Joins as the account by sending its cookie [me] with an empty body; the first item of the
    // returned pair is read as the JSON reply, and its room slug names the chat.
    return Peer.post(BuildConfig.CHAT_BASE_URL, "/api/direct/invite/$invite/join", JSONObject(), me).first.getJSONObject("room").getString("slug")
}

/** J22 (calls in a room or direct chat) and J23 (an incoming direct call by push). */
class CallTest : AppHarness() {
    /** Sara signs in with an account that has a direct chat with the guest Ali; returns Ali and the chat's room. */
    private fun saraWithAli(): Pair<Peer, String> {
        // The returned value is the account's cookie, which directRoom uses to join the guest's
        // invite before the app signs in.
        val me = server.account("sara@example.com", "سارة", "password1")
        val ali = Peer.guest(server, "علي")
        val room = directRoom(me, ali)
        signIn("sara@example.com", "password1", "سارة")
        return ali to room
    }

    /**
     * Enters [peer] into the call in [room] with the mic on and no video; each caller here has
     * joined the peer to the room first.
     */
    private fun callJoin(peer: Peer, room: String) =
        peer.send(JSONObject().put("type", "call-join").put("room", room).put("micEnabled", true).put("hasVideo", false))

    /**
     * Covers a room call from start to end: joining by voice starts the call service and its
     * ongoing notification, an offer collision is settled by an answer, each control shows up in
     * the call-state the peer gets, and leaving stops the service.
     */
    @Test
    fun roomCallControlsScreenShareAndTheOngoingCallService() {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        signInAsGuest("سارة")
        openRoom("الغرفة العامة")
        StartedServices.run() // opening a room stops any call service (none runs yet)
        val ali = Peer.guest(server, "علي").apply { join("general") }
        callJoin(ali, "general")
        compose.onNodeWithContentDescription("المكالمة").performClick()
        click("دخول صوتي")
        waitFor("🟢 مباشر")
        // Each poll runs StartedServices before reading the service's running flag; the same
        // pattern checks that the service has stopped at the end.
        waitUntil { StartedServices.run(); CallForegroundService.running }
        assertTrue(notifications().containsKey("Chat Live — مكالمة جارية"))
        waitFor("🎙️ الميكروفون مفتوح") // Ali's card

        // Ali offers while the app's own offer to him is still out: his sorts after it, so the app answers his.
        fun description(event: JSONObject) = event.optJSONObject("payload")?.optJSONObject("description")?.optString("type")
        // The app's own offer to the peer; its from field is the app's id, and the peer's offer
        // must be addressed to that id.
        val appOffer = ali.await { it.optString("type") == "signal" && description(it) == "offer" }
        val aliOffer = "v=0\r\no=- 99999999999999999999 1 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\na=ice-ufrag:ali\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n"
        // Sent as a signal to the app's id, with the description under payload, which is the shape
        // description() reads.
        ali.send(JSONObject().put("type", "signal").put("room", "general").put("to", appOffer.getString("from"))
            .put("payload", JSONObject().put("description", JSONObject().put("type", "offer").put("sdp", aliOffer))))
        // An answer from the app shows that it took the peer's offer instead of keeping its own.
        ali.await { it.optString("type") == "signal" && description(it) == "answer" }

        click("فتح الميكروفون")
        ali.awaitCall("سارة") { it.optBoolean("micEnabled") }
        click("🔊 كتم صوته")
        waitFor("🔇 تشغيل صوته")
        click("السماعة الخارجية")
        waitFor("سماعة الهاتف")
        click("الكاميرا")
        waitFor("إغلاق الكاميرا")
        // Turning the camera on reaches the peer as hasVideo in its call-state.
        ali.awaitCall("سارة") { it.optBoolean("hasVideo") }

        click("▣ مشاركة شاشة الهاتف")
        // Screen sharing first asks for consent through an activity started for result; the test
        // hands back RESULT_OK with an empty Intent.
        val consent = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        // Also runs the started services on each poll, until the stop-sharing button shows.
        waitUntil { StartedServices.run(); shown("■ إيقاف مشاركة الشاشة") }
        ali.awaitCall("سارة") { it.optBoolean("screenSharing") }
        click("■ إيقاف مشاركة الشاشة")
        waitFor("▣ مشاركة شاشة الهاتف")

        click("مغادرة")
        // Leaving sends call-left to the peer, after which the call service is expected to stop.
        ali.await { it.optString("type") == "call-left" }
        waitUntil { StartedServices.run(); !CallForegroundService.running }
    }

    /**
     * A direct call started by the peer is entered listen-only: the peer sees listenOnly true
     * before the app's call panel is opened, and false once the microphone is opened.
     */
    @Test
    fun directCallIsJoinedListenOnlyThenWithTheMicrophone() {
        grant(Manifest.permission.RECORD_AUDIO)
        val (ali, room) = saraWithAli()
        click("المحادثات السابقة")
        click("فتح")
        waitFor("اكتب رسالة")
        ali.join(room)
        callJoin(ali, room)
        ali.awaitCall("سارة") { it.optBoolean("listenOnly") }
        compose.onNodeWithContentDescription("المكالمة").performClick()
        waitFor("🎧 أنت تستمع لصوت المشاركين دون تشغيل الميكروفون. افتح مايكك أو الكاميرا عندما تريد التحدث.")
        click("🎙️ فتح مايكروفوني")
        waitFor("🟢 مباشر")
        ali.awaitCall("سارة") { !it.optBoolean("listenOnly") }
    }

    /**
     * A call push arrives while the app is closed. Declining from the notification tells the peer
     * and removes the notification; a second ring is then accepted by launching its content
     * intent, which opens the call panel.
     */
    @Test
    fun incomingCallPushIsDeclinedThenAccepted() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        val (ali, room) = saraWithAli()
        openDrawer()
        click("الإشعارات")
        // The notifications toggle has registered a push token with the server.
        waitUntil { server.pushTokens.isNotEmpty() }
        app.close() // the app is closed when the call comes
        val looper = shadowOf(Looper.getMainLooper())
        // Clears the outbox, has the peer join and start the call, and waits up to 300 × 50 ms =
        // 15 s for the server's push. It then delivers the push without its token key and returns
        // the incoming-call notification by its title.
        fun ring(): Notification {
            server.pushOutbox.clear()
            ali.join(room)
            callJoin(ali, room)
            repeat(300) { if (server.pushOutbox.isEmpty()) Thread.sleep(50) }
            // single() fails the test when no push, or more than one, is queued.
            PushDelivery.deliver(server.pushOutbox.single().filterKeys { it != "token" })
            return notifications().getValue("مكالمة واردة من علي")
        }

        // The decline action is picked by its title and its PendingIntent fired; idling the main
        // looper lets the app handle it.
        ring().actions.single { it.title == "رفض" }.actionIntent.send()
        looper.idle()
        ali.await { it.optString("type") == "call-invite-declined" && it.optString("room") == room }
        assertTrue(notifications().keys.none { it.startsWith("مكالمة واردة") })

        ali.send(JSONObject().put("type", "call-leave").put("room", room))
        // Launches the app with the Intent saved in the notification's content PendingIntent, as
        // tapping the notification would.
        app.launch(shadowOf(ring().contentIntent).savedIntent)
        waitFor("مشاركة الصوت والفيديو")
    }
}
