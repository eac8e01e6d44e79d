/*
 * Checks how the data models are parsed from server JSON: list parsers skip entries that are not
 * objects or fail their own rules, and single fields that are missing, blank or out of range
 * become null, zero or a fixed default instead of failing the whole item. It covers rooms and
 * their media trial, messages, members, the subscription catalog built from the payment and plan
 * replies, and payment claims and accounts.
 */
package com.alneto.android.data

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelParsingTest {
    @Test
    fun roomListSkipsNonObjectsAndBlankSlugsAndFillsDefaults() {
        // The number, the string and the blank slug are skipped, so only two rooms remain.
        val rooms = JSONArray("""[5, "x", {"slug":""}, {"slug":"lobby","title":" ","join_policy":"approval","private":1},
            {"slug":"news","joinPolicy":"open","join_policy":"approval","private":true,"canJoin":false,"category":"official"}]""").toRoomList()
        assertEquals(listOf("lobby", "news"), rooms.map { it.slug })
        val (lobby, news) = rooms
        // A blank title falls back to the slug.
        assertEquals("lobby", lobby.title)
        // join_policy is read when joinPolicy is absent, and private as 1 counts as true.
        assertEquals("approval", lobby.joinPolicy)
        assertTrue(lobby.isPrivate && lobby.canJoin)
        // With no canJoin or category, the room can be joined and gets the community category.
        assertEquals("community", lobby.category)
        // When both spellings are present, joinPolicy wins over join_policy.
        assertEquals("open", news.joinPolicy)
        assertTrue(news.isPrivate)
        assertFalse(news.canJoin)
        assertEquals("official", news.category)
        // private as 0 is false, a JSON null requestStatus becomes null, and a missing join policy
        // defaults to public.
        val plain = ChatRoom.fromJson(JSONObject("""{"slug":"a","private":0,"requestStatus":null}"""))
        assertEquals("public", plain.joinPolicy)
        assertNull(plain.requestStatus)
        assertFalse(plain.isPrivate)
    }

    @Test
    fun roomMediaTrialIsReadOnlyWhenPresentAndValid() {
        val none = ChatRoom.fromJson(JSONObject("""{"slug":"a"}"""))
        assertFalse(none.mediaTrialLimited)
        assertNull(none.mediaTrialRemainingMs)
        assertNull(none.mediaTrialExpiresAt)
        assertNull(none.mediaTrialTier)
        // Each trial field here is invalid: expiresAt 0, a negative limit, an unknown tier and an
        // unknown scope.
        val bad = ChatRoom.fromJson(JSONObject("""{"slug":"a","mediaTrial":{"limited":true,"expiresAt":0,"limitMs":-5,"tier":"gold","scope":"site"}}"""))
        assertTrue(bad.mediaTrialLimited)
        // Once a trial object exists, a missing remaining time reads as 0 rather than null, and
        // the invalid fields become null.
        assertEquals(0L, bad.mediaTrialRemainingMs)
        assertEquals(listOf(null, null, null, null), listOf(bad.mediaTrialExpiresAt, bad.mediaTrialLimitMs, bad.mediaTrialTier, bad.mediaTrialScope))
        val good = ChatRoom.fromJson(JSONObject("""{"slug":"a","mediaTrial":{"limited":true,"expiresAt":9,"remainingMs":4,"limitMs":7,"tier":"pro","scope":"room"}}"""))
        assertEquals(listOf<Any?>(9L, 4L, 7L, "pro", "room"), listOf(good.mediaTrialExpiresAt, good.mediaTrialRemainingMs, good.mediaTrialLimitMs, good.mediaTrialTier, good.mediaTrialScope))
    }

    @Test
    fun messagesDropInvalidReplyMediaAndReactions() {
        val media = "0123456789abcdef0123456789abcdef"
        // The 7 is skipped. In the first message, replyTo 0, the blank reply name, the uppercase
        // media id, the empty mime and the empty reaction are all dropped.
        val (plain, rich) = JSONArray("""[7, {"id":1,"replyTo":0,"replyName":" ","mediaId":"${media.uppercase()}","mime":"","myReaction":"",
            "reactions":{"a":2,"b":0,"c":-1,"d":"many"}},
            {"id":2,"kind":"voice","replyTo":1,"replyName":"Ali","replyBody":"hi","mediaId":"$media","mime":"audio/mp4","myReaction":"a"}]""").toMessageList()
        assertEquals("text", plain.kind)
        assertEquals(listOf(null, null, null, null, null), listOf(plain.replyTo, plain.replyName, plain.mediaId, plain.mime, plain.myReaction))
        // Only positive whole counts survive: 0, -1 and "many" are removed.
        assertEquals(mapOf("a" to 2), plain.reactions)
        // The second message keeps every field because each one is valid, and its lowercase media
        // id is accepted.
        assertEquals("voice", rich.kind)
        assertEquals(listOf<Any?>(1L, "Ali", "hi", media, "audio/mp4", "a"), listOf(rich.replyTo, rich.replyName, rich.replyBody, rich.mediaId, rich.mime, rich.myReaction))
    }

    @Test
    fun membersNeedAPeerIdOrAnAutomatedSiteKey() {
        // Members need a 16-character peerId or, when automated, a 20-character siteKey; 15
        // characters, a siteKey on a non-automated member, or a 4-character key are rejected.
        val members = JSONArray("""[1, {"peerId":"0123456789abcdef","nickname":"ok"}, {"peerId":"0123456789abcde","nickname":"short"},
            {"automated":true,"siteKey":"0123456789abcdef0123","nickname":"bot"},
            {"automated":false,"siteKey":"0123456789abcdef0123","nickname":"human"}, {"automated":true,"siteKey":"0123","nickname":"badbot"}]""").toMemberList()
        assertEquals(listOf("ok", "bot"), members.map { it.nickname })
    }

    @Test
    fun catalogKeepsBothPricesUsableMethodsAndKnownPlans() {
        val payment = JSONObject("""{"pricing":{"pro":{"monthly":5,"yearly":50}},"defaultMethodId":"m3","methods":[
            {"id":"m1","type":"binance_id","enabled":false,"account":"1"}, {"id":"m2","type":"card","enabled":true,"account":"2"},
            {"id":"m0","type":"binance_id","enabled":true,"account":" "}, "x",
            {"id":"m4","type":"binance_id","enabled":true,"account":"4"}, {"id":"m3","type":"binance_id","enabled":true,"account":"3","label":"Main"}]}""")
        val tiers = JSONObject("""{"plans":[{"id":"gold","title":"Gold"}, {"id":"pro","title":"","features":[" Calls ",""," "]}, {"id":"max","title":"Big"}]}""")
        val catalog = SubscriptionCatalog.fromJson(payment, tiers)
        // Prices exist only for known plans from the tier list; gold is not known, while max is
        // known but has no price.
        assertEquals(setOf("pro", "max"), catalog.pricing.keys)
        // Any missing plan or period, including an unknown period like weekly, costs 0.
        assertEquals(listOf(5, 50, 0, 0, 0, 0), listOf(catalog.amount("pro", "monthly"), catalog.amount("pro", "yearly"),
            catalog.amount("max", "monthly"), catalog.amount("max", "yearly"), catalog.amount("pro", "weekly"), catalog.amount("gold", "monthly")))
        // The default method m3 is used because it is enabled, of the binance_id type and has an
        // account, and its label is kept.
        assertEquals(NativePaymentMethod("m3", "Main", "3", "binance_id"), catalog.method)
        // A blank pro title takes a fixed default; features are trimmed and blanks dropped, and a
        // plan without features gets an empty list.
        assertEquals(listOf(NativePlan("pro", "Chat Live PRO", listOf("Calls")), NativePlan("max", "Big", emptyList())), catalog.plans)
        payment.put("defaultMethodId", "m1")
        // With the disabled m1 as default, the first usable method wins: m2 has another type, m0 a
        // blank account and "x" is not an object, so m4 is chosen with a default label.
        assertEquals(NativePaymentMethod("m4", "Binance ID", "4", "binance_id"), SubscriptionCatalog.fromJson(payment, tiers).method)
        payment.put("methods", JSONArray().put(JSONObject("""{"id":"m1","type":"binance_id","enabled":false,"account":"1"}""")))
        // With no enabled method there is no method at all.
        assertNull(SubscriptionCatalog.fromJson(payment, JSONObject()).method)
        assertTrue(SubscriptionCatalog.fromJson(JSONObject(), JSONObject()).plans.isEmpty())
    }

    @Test
    fun claimNeedsAClaimObject() {
        val error = assertThrows(IllegalArgumentException::class.java) { SubscriptionClaim.fromJson(JSONObject("""{"ok":true}""")) }
        assertEquals("PAYMENT_CLAIM_MISSING", error.message)
        // amountUsd and created map to the amount and creation time.
        assertEquals(SubscriptionClaim("r-1", "max", "yearly", 80, "pending", 12L),
            SubscriptionClaim.fromJson(JSONObject("""{"claim":{"reference":"r-1","plan":"max","period":"yearly","amountUsd":80,"status":"pending","created":12}}""")))
    }

    @Test
    fun accountDefaultsToFreeWithoutExpiry() {
        assertEquals(SubscriptionAccount("free", null), SubscriptionAccount.fromJson(JSONObject("{}")))
        assertEquals(SubscriptionAccount("pro", 99L), SubscriptionAccount.fromJson(JSONObject("""{"plan":"pro","expires":99}""")))
    }
}
