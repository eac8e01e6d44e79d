/*
 * Builds the SharedPreferences key for a room draft by hashing identity and room with SHA-256;
 * activeRoomDraftKey returns null instead of calling it when either is blank.
 */
@file:JvmName("RoomDraftStoreKt")

package com.alneto.android.ui

import java.security.MessageDigest

internal fun activeRoomDraftKey(identity: String, room: String): String? =
    if (identity.isNotBlank() && room.isNotBlank()) {
        draftStorageKey(identity, room)
    } else {
        null
    }

internal fun draftStorageKey(identity: String, room: String): String {
    // Throws IllegalArgumentException unless room is 1 to 80 lowercase letters, digits or hyphens,
    // even when it is non-blank.
    require(identity.isNotBlank() && room.matches(Regex("[a-z0-9-]{1,80}")))
    // Yields draft_ followed by 64 hex characters.
    return MessageDigest.getInstance("SHA-256")
        .digest("chat-live-draft-v1:$identity:$room".toByteArray())
        .joinToString(separator = "") { "%02x".format(it) }
        .let { "draft_$it" }
}
