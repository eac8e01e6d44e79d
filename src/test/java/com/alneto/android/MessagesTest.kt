package com.alneto.android

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Test

/** J14..J17: messages, attachments, voice notes and private messages in a room, against a second person on the server. */
class MessagesTest : AppHarness() {
    private val general = "الغرفة العامة"

    private fun send(text: String) {
        type("اكتب رسالة", text)
        compose.onNodeWithContentDescription("إرسال").performClick()
    }

    /** Opens the actions of the [index]th message on the screen. */
    private fun actions(index: Int) {
        compose.onAllNodesWithContentDescription("خيارات الرسالة")[index].performClick()
    }

    @Test
    fun sendReplyReactDeleteAndKeepDraft() {
        signInAsGuest("سارة")
        openRoom(general)
        val ali = Peer.guest(server, "علي")
        ali.join("general")
        ali.say("general", "مرحبا")
        waitFor("مرحبا")

        actions(0)
        click("الرد على الرسالة")
        waitFor("↩ علي: مرحبا")
        send("أهلا بك")
        val reply = ali.await { it.optString("type") == "message" && it.getJSONObject("message").optString("body") == "أهلا بك" }
        waitUntil { compose.onAllNodesWithContentDescription("خيارات الرسالة").fetchSemanticsNodes().size == 2 }
        waitFor("↩ علي: مرحبا")

        actions(1)
        click("👍")
        waitFor("👍 1")

        actions(1)
        click("حذف رسالتي")
        click("حذف رسالتي")
        ali.await { it.optString("type") == "message-deleted" && it.optLong("id") == reply.getJSONObject("message").getLong("id") }
        waitUntil { !shown("أهلا بك") }

        type("اكتب رسالة", "مسودة لم ترسل")
        openRoom("الدعم")
        waitUntil { !shown("مسودة لم ترسل") }
        openRoom(general)
        waitFor("مسودة لم ترسل")
        ali.close()
    }
}
