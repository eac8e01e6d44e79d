/*
 * Tests direct chats through the UI while guest peers act over HTTP and the socket. One test
 * shares an invite link, renews it, and checks that only the new token still joins. The other
 * searches people, sends a request that the peer accepts, and then answers two incoming requests.
 */
package com.alneto.android

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** J20: direct chats: invite links (create, share, renew, join), people search, requests both ways. */
class DirectTest : AppHarness() {
    /**
     * Renewing must invalidate the first link: joining with it throws, while joining with the
     * second works and the peer's name appears.
     */
    @Test
    fun inviteLinkIsSharedRenewedAndJoined() {
        signInAsGuest("ندى")
        click("✨ محادثة جديدة")
        click("إنشاء رابط دعوة جديد")
        click("مشاركة رابط الدعوة")
        // sharedText() reads the text of the chooser intent the app started.
        val first = sharedText()
        assertTrue(first, first.startsWith("https://web.example/j/"))
        click("محادثاتي")
        click("إعادة قبول")
        waitFor("تم إنشاء رابط جديد؛ الرابط السابق لم يعد صالحًا.")
        click("مشاركة رابط الدعوة")
        val second = sharedText()
        assertNotEquals(first, second)

        val nour = Peer.guest(server, "نور")
        // The old token is expected to be refused, which shows up as IllegalStateException.
        assertThrows(IllegalStateException::class.java) { nour.post("/api/direct/invite/${first.substringAfter("/j/")}/join") }
        nour.post("/api/direct/invite/${second.substringAfter("/j/")}/join")
        waitFor("نور")
    }

    @Test
    fun searchPeopleRequestAChatAndAnswerRequests() {
        val sami = Peer.guest(server, "سامي")
        Peer.guest(server, "هدى")
        signInAsGuest("ندى")
        click("✨ محادثة جديدة")
        waitFor("هدى")
        type("بحث بالاسم", "سام")
        compose.mainClock.advanceTimeBy(400) // the search waits for typing to pause
        waitUntil { shown("سامي") && !shown("هدى") }
        click("إرسال طلب")
        waitFor("تم إرسال الطلب. لن تبدأ المحادثة إلا بعد الموافقة.")
        // The request is the first entry of the peer's incoming list, and accepting it by its id
        // opens the chat in the app.
        val request = sami.get("/api/direct/state").getJSONArray("incoming").getJSONObject(0)
        sami.post("/api/direct/requests/${request.getString("id")}/accept")
        waitUntil { visible("سامي") && shown("اكتب رسالة") }

        // Two others ask Nada; she accepts one and declines the other.
        val nada = sami.get("/api/direct/state?q=%D9%86%D8%AF%D9%89").getJSONArray("people").getJSONObject(0).getString("siteKey")
        val badr = Peer.guest(server, "بدر")
        val rami = Peer.guest(server, "رامي")
        // Requests are addressed by the siteKey that the search returned for the app's user.
        badr.post("/api/direct/request", JSONObject().put("siteKey", nada))
        waitFor("لديك طلب محادثة جديد من بدر")
        rami.post("/api/direct/request", JSONObject().put("siteKey", nada))
        openDrawer()
        click("ابدأ محادثة · بدون حساب إجباري")
        click("الطلبات (2)")
        waitFor("رامي يريد بدء محادثة معك")
        compose.onAllNodesWithText("رفض")[1].performClick() // Rami asked second
        rami.await { it.optString("type") == "direct-request-updated" && it.optString("status") == "declined" }
        waitUntil { !shown("رامي يريد بدء محادثة معك") }
        // Once Rami's row is gone, only one accept button is left, so a click by text finds
        // Badr's.
        click("موافقة")
        badr.await { it.optString("type") == "direct-request-updated" && it.optString("status") == "accepted" }
        waitUntil { visible("بدر") }
    }
}
