package com.alneto.android

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Test

/** J19: the personal space: friends, past conversations, recent rooms and favourites (toggled). */
class PersonalSpaceTest : AppHarness() {
    @Test
    fun friendsConversationsRecentAndFavourites() {
        val me = server.account("hala@example.com", "هالة", "password1")
        val karim = Peer.guest(server, "كريم")
        val invite = karim.post("/api/direct/create").getString("inviteUrl").substringAfter("/j/")
        Peer.post(server.url(), "/api/direct/invite/$invite/join", JSONObject(), me)
        signIn("hala@example.com", "password1", "هالة")
        openRoom("الغرفة العامة")

        openDrawer()
        click("⭐ أصدقائي · المفضلة · المحادثات السابقة")
        waitFor("صداقة مؤكدة")
        waitFor("كريم")
        click("السجل")
        waitFor("المحادثات الخاصة")
        waitFor("سجل الغرف")
        // Rows: the conversation with Karim, then the recent room; star the recent room.
        waitUntil { compose.onAllNodesWithText("☆").fetchSemanticsNodes().size == 2 }
        noReloadRunning() // a reload still running would skip the one that follows the toggle
        compose.onAllNodesWithText("☆")[1].performClick()
        click("المفضلة (1)")
        waitFor("★")
        noReloadRunning()
        click("★")
        waitFor("لا توجد مفضلات بعد.")
        waitFor("المفضلة (0)")

        click("الأصدقاء (1)")
        click("محادثة")
        waitFor("اكتب رسالة")
        waitUntil { !shown("صداقة مؤكدة") && visible("كريم") }
    }

    private fun noReloadRunning() = waitUntil { runCatching { compose.onNodeWithText("تحديث").assertIsEnabled() }.isSuccess }
}
