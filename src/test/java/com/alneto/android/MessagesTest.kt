/*
 * Tests room messaging from the app's side, with a guest peer on the test server that both sends
 * and observes socket events. It covers replies, reactions, deletion and drafts kept per room;
 * picking an image and opening its preview; recording, sending and playing voice notes; and
 * private whispers to a room member. The helpers type and send a message and open a message's
 * action menu by its position on screen, so indices follow the order in which messages are shown.
 */
package com.alneto.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import java.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J14..J17: messages, attachments, voice notes and private messages in a room, against a second person on the server. */
class MessagesTest : AppHarness() {
    private val general = "الغرفة العامة"

    /**
     * Types into the message field found by its placeholder, then clicks the send icon.
     */
    private fun send(text: String) {
        type("اكتب رسالة", text)
        compose.onNodeWithContentDescription("إرسال").performClick()
    }

    /** Opens the actions of the [index]th message on the screen. */
    private fun actions(index: Int) {
        // Index 0 is the menu button of the first message on screen; an index past the last one
        // makes the lookup fail.
        compose.onAllNodesWithContentDescription("خيارات الرسالة")[index].performClick()
    }

    /**
     * Covers a message from the peer, a reply from the app that the peer receives, a reaction to
     * that reply, its confirmed deletion, and a draft that survives a switch of room.
     */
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
        // The reply's server id is kept so that the later deletion event can be matched by id.
        val reply = ali.await { it.optString("type") == "message" && it.getJSONObject("message").optString("body") == "أهلا بك" }
        // Two menu buttons mean both messages are shown, so index 1 is the app's reply.
        waitUntil { compose.onAllNodesWithContentDescription("خيارات الرسالة").fetchSemanticsNodes().size == 2 }
        waitFor("↩ علي: مرحبا")

        actions(1)
        click("👍")
        waitFor("👍 1")

        actions(1)
        click("حذف رسالتي")
        click("حذف رسالتي") // and confirm
        ali.await { it.optString("type") == "message-deleted" && it.optLong("id") == reply.getJSONObject("message").getLong("id") }
        waitUntil { !shown("أهلا بك") }

        type("اكتب رسالة", "مسودة لم ترسل")
        // The unsent text leaves the field in the other room and comes back when the first room is
        // reopened from the drawer.
        openRoom("الدعم")
        waitUntil { !shown("مسودة لم ترسل") }
        openDrawer()
        click(general)
        waitFor("مسودة لم ترسل")
        ali.close()
    }

    @Test
    fun attachAnImageSeeItsPreviewAndOpenIt() {
        signInAsGuest("سارة")
        openRoom(general)
        val ali = Peer.guest(server, "علي").apply { join("general") }
        // The decoded bytes are both written as the picked file and compared later with what the
        // view intent opens.
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
        // Served as a content Uri through the app's FileProvider authority, as a picker result
        // would be.
        val file = File(app.activity.cacheDir, "photo.png").apply { writeBytes(png) }
        compose.onNodeWithContentDescription("إرفاق ملف").performClick()
        // Attaching starts an ACTION_GET_CONTENT activity for result; the test returns the file's
        // Uri to it.
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app.activity, "com.alneto.android.fileprovider", file)))
        val sent = ali.await { it.optString("type") == "message" }.getJSONObject("message")
        assertEquals("photo.png image/png", sent.getString("name") + " " + sent.getString("mime"))

        waitUntil { compose.onAllNodesWithContentDescription("photo.png").fetchSemanticsNodes().isNotEmpty() } // the preview
        val started = shadowOf(RuntimeEnvironment.getApplication())
        // Drains the activities already started, the picker among them, so the next one seen is
        // the viewer.
        while (started.nextStartedActivity != null) Unit // the picker's
        compose.onNodeWithContentDescription("photo.png").performClick()
        // Tapping the preview starts ACTION_VIEW with the image type, and reading its Uri gives
        // back the same bytes.
        waitUntil { started.peekNextStartedActivity() != null }
        val view = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW + " image/png", view.action + " " + view.type)
        assertArrayEquals(png, app.activity.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun sendAVoiceNoteThenPlayAndStopAReceivedOne() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signInAsGuest("سارة")
        openRoom(general)
        val ali = Peer.guest(server, "علي").apply { join("general") }
        // Starts and at once stops a recording, then sends it; the peer receives an audio/mp4
        // message.
        compose.onNodeWithContentDescription("تسجيل صوتي").performClick()
        compose.onNodeWithContentDescription("إيقاف التسجيل").performClick()
        click("إرسال التسجيل")
        val note = ali.await { it.optString("type") == "message" }.getJSONObject("message")
        assertEquals("audio/mp4", note.getString("mime"))

        // Ali sends the recording back as a voice note of his own.
        val http = Peer.http
        // Downloads the app's note from /media with the peer's cookie.
        val bytes = http.newCall(Request.Builder().url(server.url() + "/media/" + note.getString("mediaId")).header("Cookie", ali.cookie).build()).execute().use { it.body!!.bytes() }
        // Uploads those bytes back as the peer with X-Chat-Upload set, then sends a media message
        // carrying the returned file id.
        val upload = Request.Builder().url(server.url() + "/api/upload?room=general&name=ali.m4a").header("Cookie", ali.cookie).header("X-Chat-Upload", "1")
            .post(bytes.toRequestBody("audio/mp4".toMediaType())).build()
        val id = http.newCall(upload).execute().use { JSONObject(it.body!!.string()) }.getJSONObject("file").getString("id")
        ali.send(JSONObject().put("type", "message").put("room", "general").put("kind", "media").put("fileId", id))
        // Two play buttons: one for the app's own note and one for the peer's.
        waitUntil { compose.onAllNodesWithContentDescription("تشغيل").fetchSemanticsNodes().size == 2 }

        // Index 1 plays the second note, the one the peer sent.
        compose.onAllNodesWithContentDescription("تشغيل")[1].performClick()
        // Matches any node whose progress bar value is above 0, that is, playback has moved on.
        val progress = SemanticsMatcher("playing") { (it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current ?: 0f) > 0f }
        waitUntil {
            // Advances the main looper by 300 ms on each poll so that the player's progress
            // updates run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            compose.onAllNodes(progress).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("إيقاف").performClick()
        waitUntil { compose.onAllNodesWithContentDescription("تشغيل").fetchSemanticsNodes().size == 2 }
        // No error text containing تعذّر ("could not") is shown.
        assertFalse(shown("تعذّر", substring = true))
    }

    /**
     * A member picked from the room's member list opens a private thread; the peer gets a whisper
     * and answers to the app's peerId.
     */
    @Test
    fun privateMessagesWithARoomMember() {
        signInAsGuest("سارة")
        openRoom(general)
        val ali = Peer.guest(server, "علي").apply { join("general") }
        compose.onNodeWithContentDescription("مزيد من خيارات الغرفة").performClick()
        click("أعضاء الغرفة")
        click("👤 علي")
        waitFor("🔒 علي")
        // Matches the editable field next to a node with the text إرسال ("send"), that is, the
        // private panel's button, not the room composer's send icon, which is found by content
        // description.
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("إرسال"))).performTextReplacement("سر بيننا")
        click("إرسال")
        val whisper = ali.await { it.optString("type") == "whisper" }
        assertEquals("سر بيننا", whisper.getString("text"))
        waitFor("سر بيننا")
        ali.send(JSONObject().put("type", "whisper").put("room", "general").put("to", whisper.getString("peerId")).put("text", "وصلت"))
        waitFor("وصلت")
    }
}
