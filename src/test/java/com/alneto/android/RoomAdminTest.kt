/*
 * Tests room ownership and access. An owner creates a room with an approval join policy, shares it
 * and deletes it; a member enters a password room and asks to join a room that needs approval. The
 * two top-level helpers are shared with other tests: sharedText() reads what the app handed to the
 * share chooser, and Peer.get makes a GET to the server with the peer's cookie.
 */
package com.alneto.android

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The text the app last handed to the share sheet. */
fun AppHarness.sharedText(): String {
    // Waits until some activity has been started, then takes it; any activity other than the
    // chooser fails the action check.
    waitUntil { shadowOf(app.activity).peekNextStartedActivity() != null }
    val chooser = shadowOf(app.activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    // The shared text is the EXTRA_TEXT of the Intent wrapped in the chooser's EXTRA_INTENT.
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
}

/**
 * Sends the peer's cookie; a reply that is not successful throws IllegalStateException naming the
 * path and status code, and otherwise the body is parsed as JSON.
 */
fun Peer.get(path: String): JSONObject = Peer.http.newCall(Request.Builder().url(BuildConfig.CHAT_BASE_URL + path).header("Cookie", cookie).build()).execute()
    .use { check(it.isSuccessful) { "$path: ${it.code}" }; JSONObject(it.body!!.string()) }

/** J18: rooms of one's own (create with a join policy, share, delete) and rooms of others (password, approval). */
class RoomAdminTest : AppHarness() {
    /**
     * The approval policy is proven when a second account's join request comes back pending.
     * Sharing gives the web link built from the room's slug, and after deletion the same request
     * throws.
     */
    @Test
    fun createShareAndDeleteARoomWithItsJoinPolicy() {
        server.account("owner@example.com", "مالك", "password1")
        signIn("owner@example.com", "password1", "مالك")
        openDrawer()
        click("+ إنشاء غرفة")
        type("اسم الغرفة", "Book Club")
        // The radio buttons: 4 kinds, then the policies public, member, approval ...
        val approval = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[6]
        // Clicked through the semantics action; the frame then lets the selection draw before it
        // is checked.
        approval.performSemanticsAction(SemanticsActions.OnClick)
        frame()
        approval.assertIsSelected()
        click("إنشاء الغرفة")
        waitFor("اكتب رسالة")
        waitUntil { visible("Book Club") }
        // The policy reached the server: a registered visitor may only ask to join.
        val visitor = Peer(server, server.account("visitor@example.com", "زائر", "password1"))
        // The slug book-club is expected from the title Book Club.
        assertEquals("pending", visitor.post("/api/rooms/book-club/request").getString("status"))

        openDrawer()
        click("مشاركة رابط الغرفة")
        assertEquals("https://rooms.example/ar/room/book-club", sharedText())

        openDrawer()
        click("حذف الغرفة الحالية")
        click("حذف الغرفة")
        waitUntil { !shown("Book Club") }
        assertThrows(IllegalStateException::class.java) { visitor.post("/api/rooms/book-club/request") }
    }

    @Test
    fun unlockAPasswordRoomAndAskToJoinAClosedOne() {
        val owner = Peer(server, server.account("owner@example.com", "مالك", "password1"))
        // Both rooms are made over the API by the owner: one with a password and one standard room
        // that needs approval.
        owner.post("/api/rooms", JSONObject().put("title", "Night Owls").put("kind", "password").put("password", "owls-only"))
        owner.post("/api/rooms", JSONObject().put("title", "Inner Circle").put("kind", "standard").put("joinPolicy", "approval"))
        val me = Peer(server, server.account("guest@example.com", "ضيفة", "password1"))
        signIn("guest@example.com", "password1", "ضيفة")

        openDrawer()
        click("Night Owls")
        waitFor("هذه الغرفة محمية بكلمة مرور يحددها صاحب الغرفة")
        type("كلمة مرور الغرفة", "wrong-pass")
        click("دخول الغرفة")
        // A wrong password shows the server's error code as text.
        waitFor("ROOM_PASSWORD_INVALID")
        type("كلمة مرور الغرفة", "owls-only")
        click("دخول الغرفة")
        waitFor("اكتب رسالة")

        openDrawer()
        click("Inner Circle")
        waitFor("تحتاج الغرفة إلى موافقة المسؤول قبل الانضمام")
        type("سبب الانضمام", "أحب القراءة")
        click("إرسال الطلب")
        waitFor("طلب الانضمام قيد المراجعة")
        // Confirms on the server that this account's request is pending.
        assertEquals("pending", me.get("/api/rooms/inner-circle").getJSONObject("room").getString("requestStatus"))
    }
}
