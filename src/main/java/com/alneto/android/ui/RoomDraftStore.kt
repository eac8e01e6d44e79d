/*
 * Persists per-room message drafts in a private SharedPreferences file, using keys from
 * draftStorageKey; callers obtain a key via key() and then read or save with it.
 */
package com.alneto.android.ui

import android.content.Context

internal class RoomDraftStore(
    context: Context
) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "chat_live_room_drafts_v1",
        Context.MODE_PRIVATE
    )

    fun key(identity: String, room: String): String = draftStorageKey(identity, room)

    fun read(key: String): String = prefs.getString(key, "").orEmpty()

    fun save(key: String, value: String) {
        // An empty draft deletes its entry, and read then falls back to an empty string.
        if (value.isEmpty()) {
            prefs.edit().remove(key).apply()
        } else {
            prefs.edit().putString(key, value.take(4_000)).apply()
        }
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }
}
