package com.alneto.android.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.alneto.android.BuildConfig
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatClientTest {
    private val server = MockWebServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A well-formed session id; a shorter value such as "short" is refused as a session cookie.
     */
    private val sid = "sid_0123456789abcdef"
    private val device = "0123456789abcdef0123456789abcdef"
    private val user = """{"ok":true,"user":{"nickname":"Ali"}}"""

    @Before fun start() = server.start(InetAddress.getByName("127.0.0.1"), URI(BuildConfig.CHAT_BASE_URL).port)
    @After fun stop() = server.shutdown()

    /**
     * Each call queues one reply; the server serves them first in, first out, each cookie becoming
     * its own Set-Cookie header.
     */
    private fun reply(body: String = """{"ok":true}""", code: Int = 200, vararg cookies: String) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body).apply { cookies.forEach { addHeader("Set-Cookie", it) } })

    /**
     * Waits up to five seconds; if no request arrived, the !! fails the test.
     */
    private fun taken(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    /**
     * Asserts that the block throws IOException and returns its message, which carries the error
     * code the client derived.
     */
    private fun failure(block: suspend () -> Unit): String? =
        assertThrows(IOException::class.java) { runBlocking { block() } }.message

    /**
     * Signs in as guest with both a session and a device cookie, then consumes that request so the
     * caller's next taken() sees its own request.
     */
    private fun signedIn(): ChatClient = ChatClient(context).also {
        reply(user, 200, "chat_server_sid=$sid; Path=/; HttpOnly", "chat_live_device=$device; Max-Age=31536000")
        runBlocking { it.guest("Ali") }
        taken()
    }

    @Test
    fun authKeepsOnlyValidSessionCookiesAcrossRestart() = runBlocking<Unit> {
        reply(user, 200, "chat_server_sid=$sid; Path=/", "chat_live_device=$device", "tracker=abcdefabcdefabcdefab")
        assertEquals("Ali", ChatClient(context).guest(" Ali "))
        // The first request carries no cookies; only the Set-Cookie reply saves them.
        assertNull(taken().getHeader("Cookie"))
        reply(user)
        // A new client stands for the app started again.
        assertEquals("Ali", ChatClient(context).restoreNickname())
        val me = taken()
        assertEquals("/api/me", me.path)
        // Only the two named cookies come back, in this order and without attributes; the tracker
        // cookie was never saved.
        assertEquals("chat_server_sid=$sid; chat_live_device=$device", me.getHeader("Cookie"))
    }

    @Test
    fun authWithoutSessionCookieOrWithAnErrorSavesNothing() = runBlocking<Unit> {
        reply(user, 200, "chat_server_sid=short", "chat_live_device=$device", "other_sid=$sid")
        // The session cookie is too short and other_sid has the wrong name, so sign-in fails even
        // though the device cookie is valid.
        assertEquals("SESSION_COOKIE_MISSING", failure { ChatClient(context).guest("Ali") })
        reply("""{"ok":false,"error":"BAD_PASSWORD"}""", 401, "chat_server_sid=$sid")
        // With ok false, the server's error code becomes the message, and the cookie on that reply
        // is not kept.
        assertEquals("BAD_PASSWORD", failure { ChatClient(context).password("a@b.co", "x") })
        assertNull(ChatClient(context).restoreNickname())
        // Two requests in all means restoreNickname with nothing saved returns null without asking
        // the server.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun onlyAuthRoutesChangeCookiesAndMaxAgeZeroDeletes() = runBlocking<Unit> {
        val client = signedIn()
        val newSid = "sid_fedcba9876543210"
        reply("""{"ok":true,"nickname":"Sara"}""", 200, "chat_server_sid=$newSid", "chat_live_device=$device; Max-Age=0")
        // Set-Cookie on a non-auth route is ignored, so the next request still carries the
        // original session and device cookies.
        client.suggestedGuestName()
        taken()
        reply(user)
        client.restoreNickname()
        assertEquals("chat_server_sid=$sid; chat_live_device=$device", taken().getHeader("Cookie"))
        // On an auth route the new session id replaces the old one, and max-age=0 deletes the
        // device cookie; the lowercase attribute name is still honoured.
        reply(user, 200, "chat_server_sid=$newSid", "chat_live_device=$device; Path=/; max-age=0")
        client.loginOtp("a@b.co", "123456")
        taken()
        reply(user)
        ChatClient(context).restoreNickname()
        assertEquals("chat_server_sid=$newSid", taken().getHeader("Cookie"))
    }

    @Test
    fun logoutKeepsTheDeviceCookieAndLogoutAllClearsAll() = runBlocking<Unit> {
        val client = signedIn()
        reply("""{"ok":true,"user":{"email":"a@b.co"}}""")
        reply()
        // Logout first reads /api/auth/me, then posts to /api/auth/logout, so two replies are
        // queued before it.
        client.logout()
        assertEquals("/api/auth/me", taken().path)
        assertEquals("/api/auth/logout", taken().path)
        reply("""{"ok":false,"error":"SESSION_REQUIRED"}""", 401)
        val restarted = ChatClient(context)
        assertNull(restarted.restoreNickname())
        // The session is gone but the device cookie survives logout, and the 401 makes
        // restoreNickname return null.
        assertEquals("chat_live_device=$device", taken().getHeader("Cookie"))
        reply()
        restarted.logoutAllAccounts()
        taken()
        assertNull(ChatClient(context).restoreNickname())
        // Five requests: guest sign-in, auth/me, logout, restore and logout-all; the last restore
        // sends none, so logout-all left no cookie at all.
        assertEquals(5, server.requestCount)
    }

    @Test
    fun errorEnvelopeNeedsOkAndNamesTheFault() = runBlocking<Unit> {
        val client = ChatClient(context)
        // A non-JSON error page longer than 140 characters, so its message is cut.
        val page = "<html>" + "x".repeat(200)
        reply("""{"ok":true,"rooms":3}""")
        reply("""{"ok":false,"error":"ROOM_FULL"}""")
        reply("""{"rooms":3}""")
        reply("""{"ok":true}""", 500)
        reply("""{"ok":false,"error":" "}""", 403)
        reply(page, 502)
        // The replies queued above are used one per call in this order.
        assertEquals(3, client.personalOverview().getInt("rooms"))
        assertEquals("ROOM_FULL", failure { client.personalOverview() })
        // A reply without ok fails even with status 200, named by its HTTP code.
        assertEquals("HTTP_200", failure { client.personalOverview() })
        assertEquals("HTTP_500", failure { client.personalOverview() })
        // A blank error code is replaced by the HTTP status code.
        assertEquals("HTTP_403", failure { client.personalOverview() })
        assertEquals(page.take(140), failure { client.personalOverview() })
    }

    @Test
    fun invalidInputIsRefusedBeforeAnyRequest() = runBlocking<Unit> {
        val client = ChatClient(context)
        // Collects the message of the IllegalArgumentException that each call must throw before
        // sending anything.
        fun refused(block: suspend () -> Unit) = assertThrows(IllegalArgumentException::class.java) { runBlocking { block() } }.message
        refused { client.room("Lobby") }
        refused { client.declineCall("lobby") }
        refused { client.exploreRooms(limit = 41) }
        refused { client.upload("lobby", "a.txt", "text/plain", ByteArray(0)) }
        refused { client.mediaBytes("../0123456789abcdef0123456789ab") }
        refused { client.switchSavedAccount("short") }
        refused { client.submitSubscriptionClaim("a@b.co", "gold", "monthly", "m1", "") }
        assertEquals("INVALID_EMAIL", refused { client.submitSubscriptionClaim("a@b", "pro", "monthly", "m1", "") })
        assertEquals("INVALID_TRANSACTION_REFERENCE", refused { client.submitSubscriptionClaim("a@b.co", "pro", "monthly", "m1", "tx 1") })
        assertEquals("INVALID_LOOKUP", refused { client.subscriptionClaimStatus("a@b.co", "nope") })
        // An invalid device id throws nothing here, but still sends no request, as the zero count
        // below shows.
        client.unregisterPush("not-a-device")
        assertEquals(0, server.requestCount)
    }

    @Test
    fun accountsSearchAndSwitchFollowTheirRules() = runBlocking<Unit> {
        val client = signedIn()
        // The number and the object with a short slot are dropped; the 50-character nickname is
        // cut to 40.
        reply("""{"ok":true,"accounts":[1, {"slot":"short"}, {"slot":"slot_0001","nickname":"${"n".repeat(50)}","active":true}]}""")
        val accounts = client.savedAccounts()
        assertEquals(listOf("slot_0001"), accounts.map { it.slot })
        assertEquals(40, accounts[0].nickname.length)
        taken()
        reply("""{"ok":true,"rooms":[]}""")
        client.exploreRooms(query = "café & tea", category = "official")
        // Defaults are page 0 and limit 24; the query is form-encoded, so the space becomes +, &
        // becomes %26 and é its UTF-8 escapes.
        assertEquals("/api/rooms/explore?page=0&limit=24&category=official&q=caf%C3%A9+%26+tea", taken().path)
        reply("""{"ok":true,"user":{"nickname":" "}}""", 200, "chat_server_sid=$sid")
        // The switch reply sets a session but names a blank nickname, so the switch is refused.
        assertEquals("ACCOUNT_SWITCH_INVALID", failure { client.switchSavedAccount("slot_0001") })
    }

    @Test
    fun mediaIsCappedAndUploadsAreLabelled() = runBlocking<Unit> {
        val client = ChatClient(context)
        val id = "0123456789abcdef0123456789abcdef"
        reply("", 404)
        assertEquals("HTTP_404", failure { client.mediaBytes(id) })
        reply("x".repeat(20))
        // A 20-byte body over a 10-byte cap is refused when its length is declared up front.
        assertEquals("FILE_TOO_LARGE", failure { client.mediaBytes(id, 10) })
        // Sent in 4-byte chunks with no declared length, the same 20 bytes must still be stopped
        // at the cap while being read.
        server.enqueue(MockResponse().setChunkedBody(Buffer().writeUtf8("y".repeat(20)), 4))
        assertEquals("FILE_TOO_LARGE", failure { client.mediaBytes(id, 10) })
        reply("abc")
        // A body exactly at the cap is accepted; with no Content-Type in the reply the type falls
        // back to application/octet-stream.
        val (bytes, type) = client.mediaBytes(id, 3)
        assertEquals("abc" to "application/octet-stream", String(bytes) to type)
        // Consumes the four media requests so the next taken() is the upload.
        repeat(4) { taken() }
        reply("""{"ok":true,"id":"$id"}""")
        assertEquals(id, client.upload("lobby", "my file.png", "image/png; x", byteArrayOf(1, 2)).getString("id"))
        val upload = taken()
        // The room and file name go in the query string, with the space form-encoded as +.
        assertEquals("/api/upload?room=lobby&name=my+file.png", upload.path)
        assertEquals("1", upload.getHeader("X-Chat-Upload"))
        // The declared type "image/png; x" is not sent; the body goes out as
        // application/octet-stream.
        assertEquals("application/octet-stream", upload.getHeader("Content-Type"))
    }
}
