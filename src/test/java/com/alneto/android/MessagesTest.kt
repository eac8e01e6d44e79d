package com.alneto.android

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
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

    fun dump() {
        val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        fun walk(n: androidx.compose.ui.semantics.SemanticsNode, d: Int) {
            val c = n.config
            val t = c.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }?.joinToString() ?: ""
            val e = c.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.EditableText) { null }?.text ?: ""
            val cd = c.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription) { null }?.joinToString() ?: ""
            if (t.isNotEmpty() || e.isNotEmpty() || cd.isNotEmpty()) println("DUMP " + " ".repeat(d) + "t=$t e=$e cd=$cd")
            n.children.forEach { walk(it, d + 1) }
        }
        walk(root, 0)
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
        openDrawer()
        click("الدعم")
        runCatching { waitFor("اكتب رسالة") }.onFailure { dump(); throw it }
        waitUntil { !shown("مسودة لم ترسل") }
        openDrawer()
        click(general)
        waitFor("مسودة لم ترسل")
        ali.close()
    }
}
