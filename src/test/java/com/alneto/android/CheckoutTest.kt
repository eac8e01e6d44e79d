package com.alneto.android

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** J25: checkout: plans, prices and the payment method from the server, a claim checked before it is sent, its status, a new order. */
@Config(qualifiers = "w360dp-h800dp")
class CheckoutTest : AppHarness() {
    private val submit = "دفعت — تسجيل الطلب للمراجعة"

    @Test
    fun claimIsCheckedSentLookedUpAndStartedAgain() {
        server.account("buyer@example.com", "مشتري", "password1")
        signIn("buyer@example.com", "password1")
        waitFor("أهلًا مشتري", substring = true)
        openDrawer()
        click("الاشتراكات والدفع · Pro / Max")
        waitFor("100200300")
        waitFor("\$5 USD")
        tap("سنوي")
        waitFor("\$50 USD")
        tap("Chat Live Max")
        waitFor("\$120 USD")

        compose.onNodeWithText(submit).assertIsNotEnabled()
        tap("أؤكد أنني حوّلت المبلغ الموضح إلى Binance ID أعلاه.")
        type("Transaction ID", "tx #1")
        compose.onNodeWithText(submit).assertIsNotEnabled()
        type("Transaction ID", "TX-20250101")
        compose.onNodeWithText(submit).assertIsEnabled()
        tap(submit)
        waitFor("تم تسجيل طلب الدفع بنجاح")
        val claim = server.claims.values.single()
        assertEquals("buyer@example.com max yearly 120 TX-20250101 submitted", with(claim) { "$email $plan $period $amountUsd $transactionReference $status" })

        tap("عرض الحالة")
        waitFor("بانتظار مراجعة الدفع")
        claim.status = "fulfilled" // the payment is confirmed by test code alone
        tap("عرض الحالة")
        waitFor("تم التفعيل")

        tap("طلب آخر")
        waitFor(submit)
        compose.onNodeWithText(submit).assertIsNotEnabled()
    }
}
