/*
 * Checks two rule sets: SubscriptionRules trims and validates the fields of a payment claim,
 * returning null for invalid input, and decides whether the form may be submitted;
 * IncomingCallRules checks the room and caller name from an incoming call.
 */
package com.alneto.android.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun emailIsTrimmedLowercasedAndChecked() {
        assertEquals("ali@example.com", SubscriptionRules.email("  Ali@Example.COM "))
        assertNull(SubscriptionRules.email("ali@example"))
        // 248 letters plus "@ex.com" make 255 characters, which is refused even though the form is
        // valid.
        assertNull(SubscriptionRules.email("a".repeat(248) + "@ex.com"))
    }

    @Test
    fun referenceNeedsExactly36HexOrDashes() {
        // 36 characters of hex digits and dashes; the uppercase B is kept as is, so case is not
        // changed.
        val ref = "0f8e6b3a-1c2d-4e5f-9a8b-7c6d5e4f3a2B"
        assertEquals(ref, SubscriptionRules.reference(" $ref "))
        // Replacing the last character with a non-hex g makes the reference invalid.
        assertNull(SubscriptionRules.reference(ref.dropLast(1) + "g"))
    }

    @Test
    fun transactionMayBeBlankOtherwiseMustMatch() {
        // A blank transaction is allowed and becomes empty; a non-blank one is only trimmed when
        // it passes.
        assertEquals("", SubscriptionRules.transaction("   "))
        assertEquals("tx:AB_12-3", SubscriptionRules.transaction(" tx:AB_12-3 "))
        assertNull(SubscriptionRules.transaction("ab12"))
    }

    @Test
    fun canSubmitNeedsMethodPriceEmailTransactionAndPaid() {
        val method = JSONObject("""{"methods":[{"id":"b","type":"binance_id","enabled":true,"account":"123"}],"pricing":{"pro":{"monthly":5}}}""")
        val catalog = SubscriptionCatalog.fromJson(method, JSONObject())
        val noMethod = SubscriptionCatalog.fromJson(JSONObject("""{"pricing":{"pro":{"monthly":5}}}"""), JSONObject())
        // The first call passes; each call after it breaks exactly one input: no method, no yearly
        // price, a bad email, a bad transaction, or not marked paid.
        assertTrue(SubscriptionRules.canSubmit(catalog, "pro", "monthly", "a@b.co", "", true))
        assertFalse(SubscriptionRules.canSubmit(noMethod, "pro", "monthly", "a@b.co", "", true))
        assertFalse(SubscriptionRules.canSubmit(catalog, "pro", "yearly", "a@b.co", "", true))
        assertFalse(SubscriptionRules.canSubmit(catalog, "pro", "monthly", "a@b", "", true))
        assertFalse(SubscriptionRules.canSubmit(catalog, "pro", "monthly", "a@b.co", "bad tx!", true))
        assertFalse(SubscriptionRules.canSubmit(catalog, "pro", "monthly", "a@b.co", "", false))
    }

    @Test
    fun incomingCallRoomMustBeADirectRoom() {
        // 24 hex digits after the prefix pass; 25 digits or a null room fail.
        val hex = "0123456789abcdef01234567"
        assertTrue(IncomingCallRules.validRoom("direct-$hex"))
        assertFalse(IncomingCallRules.validRoom(null))
        assertFalse(IncomingCallRules.validRoom("direct-${hex}0"))
    }

    @Test
    fun callerNameIsCleanedCutOrReplaced() {
        // Control characters are removed and the result trimmed, so the NUL between the words
        // leaves a single space.
        assertEquals("Ali Hassan", IncomingCallRules.callerName("\u0007 Ali\u0000 Hassan\n"))
        assertEquals("x".repeat(60), IncomingCallRules.callerName("x".repeat(90)))
        // A name left empty after cleaning is replaced by a fixed fallback name.
        assertEquals("\u0634\u062e\u0635 \u0645\u062a\u0635\u0644", IncomingCallRules.callerName(" \t\u0001 "))
    }
}
