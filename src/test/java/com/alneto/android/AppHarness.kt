package com.alneto.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.FirebaseApp
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.android.controller.ActivityController
import stubs.server.ChatServer

/** Starts the chat server stand-in where BuildConfig.CHAT_BASE_URL points, then MainActivity as the launcher does. */
class AppRule : TestRule {
    val server = ChatServer()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            server.start(URI(BuildConfig.CHAT_BASE_URL).port)
            // Frames come at once: Robolectric's clock stands still while compose waits for idle, so a new window's
            // first layout, waiting 15 ms for its frame, would never come.
            ShadowChoreographer.setFrameDelay(Duration.ZERO)
            // Each test is a new process: no Firebase app and no view model factory (which holds its Application, and
            // so the earlier test's files) is left from an earlier one.
            FirebaseApp.clearInstancesForTest()
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            try { launch(); base.evaluate() } finally { runCatching { close() }; server.close() }
        }
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)).setup()
    }

    /**
     * Ends the activity and its view model (what is saved on the device stays), and, as the system does for a
     * destroyed activity, its windows still open (sheets and dialogs): Robolectric leaves them, and a left window
     * keeps the next test's windows from being laid out.
     */
    fun close() {
        controller.pause().stop().destroy()
        WindowManagerGlobal.getInstance().closeAll(null, null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun restart(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) { close(); launch(intent) }
}

/** Clicks the node through its click action, as accessibility does (also where a sheet leaves it partly off screen). */
fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

/** Scrolls the node into view where it sits in a scrolling container. */
fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

/**
 * Moves Robolectric's clock on by one frame, running what the main looper has due. The clock stands still
 * otherwise, and a view layout waiting for its frame would keep compose from ever getting idle.
 */
fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))

/** Runs on a phone-sized screen (Robolectric's default one clips the lower rows of half-open sheets). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
abstract class AppHarness {
    @get:Rule val compose = AndroidComposeTestRule(AppRule()) { it.activity }
    val app get() = compose.activityRule
    val server get() = app.server

    /** Polls in real time (Robolectric's clocks stand still), letting the main looper and compose settle between polls. */
    fun waitUntil(timeout: Long = 30_000, condition: () -> Boolean) {
        repeat((timeout / 50).toInt()) { frame(); compose.waitForIdle(); if (condition()) return; Thread.sleep(50) }
        val texts = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes().map { it.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString() }
        throw AssertionError("condition not met in $timeout ms; on screen: $texts")
    }

    fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = waitUntil { shown(text, substring) }

    /** Whether a node with [text] is on screen (the closed drawer's rows are composed but off screen). */
    fun visible(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).run { fetchSemanticsNodes().indices.any { get(it).isDisplayed() } }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onNodeWithText(text, substring).scrolled().tap()
    }

    /** Types into the text field labelled [label] (or showing [label] as its value). */
    fun type(label: String, value: String) {
        waitFor(label)
        compose.onNode(hasSetTextAction() and hasText(label)).scrolled().performTextReplacement(value)
    }

    fun signInAsGuest(name: String, home: Boolean = true) {
        type("اسم المستخدم", name)
        click("دخول كضيف")
        if (home) waitFor("أهلًا $name", substring = true)
    }

    /** Signs in with a password; with [nickname], waits for the home screen that greets it. */
    fun signIn(email: String, password: String, nickname: String? = null) {
        type("البريد الإلكتروني", email)
        type("كلمة المرور (8 أحرف على الأقل للتسجيل)", password)
        click("لدي حساب")
        nickname?.let { waitFor("أهلًا $it", substring = true) }
    }

    fun openDrawer() { frame(); compose.onNodeWithContentDescription("القائمة").tap() }

    fun openRoom(title: String) {
        openDrawer()
        click(title)
        waitFor("اكتب رسالة")
    }
}

/** Makes a registered account with a confirmed e-mail through the server's HTTP API; returns its session cookie. */
fun ChatServer.account(email: String, nickname: String, password: String): String {
    Peer.post(url(), "/api/auth/register", JSONObject().put("email", email).put("nickname", nickname).put("password", password))
    return Peer.post(url(), "/api/auth/verify-email", JSONObject().put("email", email).put("code", outbox.last { it.to == email }.code)).second
}

/** Another user of the server with its own session cookie and live socket; [events] holds what the socket brought. */
class Peer(private val server: ChatServer, val cookie: String) {
    val events = CopyOnWriteArrayList<JSONObject>()
    private val socket = http.newWebSocket(Request.Builder().url(server.url().replace("http", "ws") + "/ws").header("Cookie", cookie).build(), object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) { events += JSONObject(text) }
    })

    fun post(path: String, body: JSONObject = JSONObject()) = post(server.url(), path, body, cookie).first
    fun send(json: JSONObject) = check(socket.send(json.toString()))
    fun join(room: String) { send(JSONObject().put("type", "join").put("room", room)); await { it.optString("type") == "joined" && it.optString("room") == room } }
    fun say(room: String, text: String) = send(JSONObject().put("type", "message").put("room", room).put("text", text))
    fun await(match: (JSONObject) -> Boolean): JSONObject {
        repeat(750) { events.firstOrNull(match)?.let { return it }; frame(); Thread.sleep(20) }
        throw AssertionError("no such event; got $events")
    }
    fun close() = socket.close(1000, null)

    companion object {
        val http = OkHttpClient()
        fun guest(server: ChatServer, nickname: String) = Peer(server, post(server.url(), "/api/session", JSONObject().put("nickname", nickname)).second)

        /** POSTs JSON; returns the reply and the session cookie it set, if any. Fails unless the server answered ok. */
        fun post(base: String, path: String, body: JSONObject, cookie: String = ""): Pair<JSONObject, String> =
            http.newCall(Request.Builder().url(base + path).header("Cookie", cookie).post(body.toString().toRequestBody("application/json".toMediaType())).build())
                .execute().use { check(it.isSuccessful) { "$path: ${it.code}" }; JSONObject(it.body!!.string()) to it.headers("Set-Cookie").firstOrNull().orEmpty().substringBefore(';') }
    }
}
