package com.alneto.android

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** J4..J11: signing in every way, saved accounts, logging out and the profile. */
class AccountsTest : AppHarness() {
    private val mona = "mona@chat.test"

    /**
     * Confirm buttons repeat the label of the row that opened them, as with حذف and تسجيل الخروج,
     * so matches are limited to nodes inside a dialog window and the last one is taken.
     */
    private fun clickInDialog(text: String) = compose.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).onLast().tap()
    /**
     * Logs in past the UI; runCatching turns the check in Peer.post, which fails on a non-ok
     * reply, into a failed Result that the password test reads with isFailure.
     */
    private fun login(email: String, password: String) = runCatching { Peer.post(server.url(), "/api/auth/login/password", JSONObject().put("email", email).put("password", password)).first.getJSONObject("user") }

    private fun enterCode(purpose: String, email: String) {
        // last picks the newest matching code, so after a resend the second code is used.
        type("كود من 6 أرقام", server.outbox.last { it.to == email && it.purpose == purpose }.code)
        click("تأكيد")
    }

    @Test fun guestNameUnderTwoLettersIsRefused() {
        // With home = false there is no wait for a greeting, which never comes while the error is
        // shown; two letters then pass.
        signInAsGuest("A", home = false)
        waitFor("اكتب اسمًا من حرفين على الأقل")
        signInAsGuest("Al")
    }

    @Test fun passwordSignInRefusesAWrongPasswordThenSignsIn() {
        server.account(mona, "Mona", "secret123")
        signIn(mona, "wrong-pass")
        // A wrong password shows the server's error code itself on screen.
        waitFor("INVALID_CREDENTIALS")
        signIn(mona, "secret123", "Mona")
    }

    @Test fun registerThenConfirmWithTheResentCode() {
        type("اسم المستخدم", "Hala")
        type("البريد الإلكتروني", "hala@chat.test")
        type("كلمة المرور (8 أحرف على الأقل للتسجيل)", "secret123")
        click("إنشاء حساب")
        waitFor("hala@chat.test")
        click("إعادة إرسال كود التحقق")
        // Waiting for a second outbox entry makes enterCode read the resent code and not the first
        // one.
        waitUntil { server.outbox.count { it.to == "hala@chat.test" } == 2 }
        enterCode("verify", "hala@chat.test")
        waitFor("أهلًا Hala", substring = true)
    }

    @Test fun signInWithAnEmailedCode() {
        server.account(mona, "Mona", "secret123")
        type("البريد الإلكتروني", mona)
        click("الدخول بكود")
        // Without this wait the outbox could still be empty, and last in enterCode would throw.
        waitUntil { server.outbox.any { it.to == mona && it.purpose == "login" } }
        enterCode("login", mona)
        waitFor("أهلًا Mona", substring = true)
    }

    @Test fun googleSignIn() {
        click("🔵 المتابعة باستخدام Google")
        waitFor("أهلًا Reem Tester", substring = true)
    }

    @Test fun savedAccountsSwitchAddGoBackRemoveAndLogOutOfAll() {
        server.account(mona, "Mona", "secret123")
        server.account("rami@chat.test", "Rami", "secret123")
        signIn(mona, "secret123", "Mona")
        openDrawer()
        click("👤 حساباتي · إضافة وتبديل الحساب")
        waitFor("✓ Mona")
        click("إضافة حساب جديد")
        // Going back without signing in again brings back Mona's session.
        click("العودة إلى الحساب السابق")
        waitFor("أهلًا Mona", substring = true)

        openDrawer()
        click("👤 حساباتي · إضافة وتبديل الحساب")
        click("إضافة حساب جديد")
        signIn("rami@chat.test", "secret123", "Rami")
        openDrawer()
        click("👤 حساباتي · إضافة وتبديل الحساب")
        waitFor("✓ Rami")
        click("Mona")
        waitFor("أهلًا Mona", substring = true)

        openDrawer()
        click("👤 حساباتي · إضافة وتبديل الحساب")
        waitFor("✓ Mona")
        // The second حذف button is Rami's row, as the wait for Rami to disappear confirms.
        compose.onAllNodesWithText("حذف")[1].tap()
        clickInDialog("حذف")
        waitUntil { !shown("Rami") }
        click("⚠️ خروج من جميع الحسابات على هذا الجهاز")
        clickInDialog("خروج من الكل")
        waitFor("دخول كضيف")
        assertFalse(shown("إدارة جميع الحسابات / تبديل الحساب"))
    }

    @Test fun logOutEndsTheSavedSession() {
        signInAsGuest("Ziad")
        openDrawer()
        click("تسجيل الخروج")
        clickInDialog("تسجيل الخروج")
        waitFor("دخول كضيف")
        // After a restart the sign-in screen shows again, so the logout also cleared what was
        // stored on the device.
        app.restart()
        waitFor("دخول كضيف")
        assertFalse(shown("أهلًا Ziad", substring = true))
    }

    @Test fun profileChangesAreSavedAndPasswordChanges() {
        server.account(mona, "Mona", "secret123")
        signIn(mona, "secret123", "Mona")
        openDrawer()
        click("الملف الشخصي")
        type("الاسم", "Mona Lisa")
        type("نبذة", "I paint")
        // Index 1 is the second selectable option next to ذكر, which is saved as "male".
        compose.onAllNodes(isSelectable() and hasAnySibling(hasText("ذكر")))[1].scrolled().tap()
        // A single tap stores allowsPrivate as false, so the switch started on.
        compose.onNode(isToggleable() and hasAnySibling(hasText("السماح بالرسائل الخاصة"))).scrolled().tap()
        click("حفظ الملف الشخصي")
        waitFor("أهلًا Mona Lisa", substring = true)
        val user = login(mona, "secret123").getOrThrow()
        assertEquals(listOf("Mona Lisa", "I paint", "male", false), listOf(user["nickname"], user["bio"], user["gender"], user["allowsPrivate"]))

        type("كلمة المرور الحالية", "secret123")
        type("كلمة المرور الجديدة", "newsecret9")
        click("تحديث كلمة المرور")
        waitFor("تم تغيير كلمة المرور بنجاح")
        // The new password now logs in and the old one is refused.
        assertEquals(true, login(mona, "newsecret9").isSuccess)
        assertEquals(true, login(mona, "secret123").isFailure)
    }
}
