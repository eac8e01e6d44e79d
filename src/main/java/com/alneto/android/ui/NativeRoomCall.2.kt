package com.alneto.android.ui

import org.json.JSONArray
import org.json.JSONObject

/**
 * Entries that are not objects, or whose peerId is not exactly 16 lowercase hex characters, are
 * dropped. Nicknames are capped at 60 characters, and hasAudio defaults to true when absent.
 */
internal fun callParticipantsFromJson(participants: JSONArray): List<NativeCallParticipant> =
    (0 until participants.length()).mapNotNull { index ->
        val user = participants.optJSONObject(index) ?: return@mapNotNull null
        val peerId = user.optString("peerId")
        if (!peerId.matches(Regex("[a-f0-9]{16}"))) return@mapNotNull null
        NativeCallParticipant(
            peerId = peerId,
            nickname = user.optString("nickname").take(60),
            micEnabled = user.optBoolean("micEnabled"),
            videoEnabled = user.optBoolean("hasVideo"),
            screenSharing = user.optBoolean("screenSharing"),
            hasAudio = user.optBoolean("hasAudio", true)
        )
    }
