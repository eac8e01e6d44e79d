/*
 * Drives the running app through the room drawer and the room screen as a signed-in guest, while
 * other users made with Peer act on the same test server through its HTTP API and live connection.
 * The first test shows that the room list only changes when refreshed, and that search pages its
 * results and can be filtered by category. The second test checks that a room shows history sent
 * before the guest joined, lists members with live presence, and that leaving for home takes the
 * guest out of the room's presence.
 */
package com.alneto.android

import androidx.compose.ui.test.onNodeWithContentDescription
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** J12..J13: the room list, explore and search, and a room's history, members and presence. */
class RoomsTest : AppHarness() {
    /**
     * Creates a public standard room as owner through the server's API, so it appears on the
     * server but not in a list the app has already loaded.
     */
    private fun createRoom(owner: Peer, title: String) =
        owner.post("/api/rooms", JSONObject().put("title", title).put("description", "").put("kind", "standard").put("joinPolicy", "public"))

    /**
     * The search field is found by the text it currently shows, so each type call names the
     * previous query, or the placeholder for the first one.
     */
    @Test fun roomListRefreshesAndExploresByTextCategoryAndPages() {
        val owner = Peer(server, server.account("owner@chat.test", "Owner", "secret123"))
        signInAsGuest("Yara")
        openDrawer()
        waitFor("الغرفة العامة")
        createRoom(owner, "Late Night")
        // The room was created after the list loaded, so it must stay hidden until the refresh
        // button is tapped.
        assertFalse(shown("Late Night"))
        compose.onNodeWithContentDescription("تحديث الغرف").tap()
        waitFor("Late Night")
        type("ابحث عن غرفة أو موضوع", "zzz-nothing")
        waitUntil { !shown("Late Night") && !shown("الغرفة العامة") }

        (1..25).forEach { createRoom(owner, "Quiz $it") }
        type("zzz-nothing", "quiz")
        waitFor("Quiz 24")
        assertFalse(shown("Quiz 25") || shown("Late Night"))
        click("المزيد")
        waitFor("Quiz 25")

        // Clearing the query before choosing a category means the category is the only filter
        // left.
        type("quiz", "")
        click("رسمية")
        waitFor("الدعم")
        waitUntil { !shown("الرياضة") && !shown("Quiz 1") }
    }

    @Test fun roomShowsHistoryMembersAndPresenceThenLeavesForHome() {
        // Badr joins and posts before Yara opens the room, so seeing his message proves earlier
        // history is loaded.
        val peer = Peer.guest(server, "Badr").apply { join("coffee"); say("coffee", "أهلا بالجميع") }
        signInAsGuest("Yara")
        openRoom("استراحة القهوة")
        waitFor("أهلا بالجميع")
        compose.onNodeWithContentDescription("مزيد من خيارات الغرفة").tap()
        click("أعضاء الغرفة")
        waitFor("👤 Badr")
        assertTrue(shown("👤 Yara"))
        // Closing Badr's connection must remove him from the open member list with no refresh.
        peer.close()
        waitUntil { !shown("👤 Badr") }

        compose.onNodeWithContentDescription("مزيد من خيارات الغرفة").tap()
        click("الرئيسية — اختر إجراء")
        waitFor("أهلًا Yara", substring = true)
        // A fresh guest joining reads the room's next presence event, which must no longer list
        // Yara once she has gone home; the JSON is the failure message.
        val other = Peer.guest(server, "Cyrus").apply { join("coffee") }
        val users = other.await { it.optString("type") == "presence" }.getJSONArray("users").toString()
        assertFalse(users, users.contains("Yara"))
    }
}
