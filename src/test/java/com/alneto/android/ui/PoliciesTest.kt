/*
 * Checks pure timing rules for reconnecting and recovering calls, the derivation of draft keys,
 * and that RoomDraftStore keeps drafts across instances on the same context.
 */
package com.alneto.android.ui

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PoliciesTest {
    @Test
    fun reconnectDelayDoublesThenCaps() {
        // Negative attempts are treated as the first: 1,500; attempt 4 doubles four times to
        // 24,000; attempt 5 would be 48,000 and is capped at 30,000; attempt 70 still returns
        // 30,000, with no overflow.
        assertEquals(
            listOf(1_500L, 24_000L, 30_000L, 30_000L),
            listOf(-3, 4, 5, 70).map(::reconnectDelayMs),
        )
    }

    @Test
    fun iceRestartsWaitLongerAfterTheFirst() {
        assertEquals(listOf(1_700L, 5_500L), listOf(0, 1).map(CallRecoveryPolicy::iceDelayMs))
        assertEquals(30_000L, CallRecoveryPolicy.SIGNALING_GRACE_MS)
        assertEquals(3, CallRecoveryPolicy.MAX_ICE_RESTARTS)
    }

    @Test
    fun draftKeysHideIdentityAndRoomAndSeparateAccounts() {
        val key = draftStorageKey("ali@example.com", "lobby")
        // The key is "draft_" followed by 64 lowercase hex digits, so neither the identity nor the
        // room appears in it.
        assertTrue(key, key.matches(Regex("draft_[a-f0-9]{64}")))
        assertEquals(key, activeRoomDraftKey("ali@example.com", "lobby"))
        assertNotEquals(key, draftStorageKey("sara@example.com", "lobby"))
        assertNotEquals(key, draftStorageKey("ali@example.com", "lobby-2"))
        // activeRoomDraftKey returns null for a blank identity or an empty room, but a malformed
        // room slug still throws.
        assertNull(activeRoomDraftKey(" ", "lobby"))
        assertNull(activeRoomDraftKey("ali", ""))
        assertThrows(IllegalArgumentException::class.java) { activeRoomDraftKey("ali", "Lobby Room") }
        assertThrows(IllegalArgumentException::class.java) { draftStorageKey(" ", "lobby") }
    }

    @Test
    fun draftStoreKeepsCutsAndRemovesDrafts() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val store = RoomDraftStore(context)
        val key = store.key("ali", "lobby")
        val other = store.key("ali", "news")
        assertEquals("", store.read(key))
        store.save(key, "x".repeat(4_100))
        store.save(other, "hello")
        // A new store (the app restarted) reads what the last one saved.
        assertEquals(4_000, RoomDraftStore(context).read(key).length)
        // Saving an empty draft removes it without touching the other room's draft.
        store.save(key, "")
        assertEquals("", store.read(key))
        assertEquals("hello", store.read(other))
        store.clearAll()
        // clearAll removes every draft, as a new store finds nothing for the other key.
        assertEquals("", RoomDraftStore(context).read(other))
    }
}
