package com.alneto.android

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** J25: checkout: plans, prices and the payment method from the server, a claim checked before it is sent, its status, a new order; premium stickers by tier. */
class CheckoutTest : AppHarness() {
    private val submit = "دفعت — تسجيل الطلب للمراجعة"

    @Test
    fun claimIsCheckedSentLookedUpAndStartedAgain() {
        server.account("buyer@example.com", "مشتري", "password1")
        signIn("buyer@example.com", "password1", "مشتري")
        openDrawer()
        click("الاشتراكات والدفع · Pro / Max")
        waitFor("100200300")
        waitFor("\$5 USD")
        waitFor("🚀", substring = true) // premium stickers by tier: Pro has the "pro" ones only
        assertFalse(shown("🐉", substring = true))
        click("سنوي")
        waitFor("\$50 USD")
        click("Chat Live Max")
        waitFor("\$120 USD")
        waitFor("🐉", substring = true)

        frame()
        compose.onNodeWithText(submit).assertIsNotEnabled()
        click("أؤكد أنني حوّلت المبلغ الموضح إلى Binance ID أعلاه.")
        type("Transaction ID", "tx #1")
        frame()
        compose.onNodeWithText(submit).assertIsNotEnabled()
        type("Transaction ID", "TX-20250101")
        frame()
        compose.onNodeWithText(submit).assertIsEnabled()
        click(submit)
        waitFor("تم تسجيل طلب الدفع بنجاح")
        val claim = server.claims.values.single()
        assertEquals("buyer@example.com max yearly 120 TX-20250101 submitted", with(claim) { "$email $plan $period $amountUsd $transactionReference $status" })

        click("عرض الحالة")
        waitUntil { compose.onAllNodesWithText("بانتظار مراجعة الدفع").fetchSemanticsNodes().size == 2 } // the receipt's and the lookup's
        claim.status = "fulfilled" // the payment is confirmed by test code alone
        click("عرض الحالة")
        waitFor("تم التفعيل")

        click("طلب آخر")
        waitFor(submit)
        frame()
        compose.onNodeWithText(submit).assertIsNotEnabled()
    }
}
