package com.alneto.android.data

import org.json.JSONObject

/**
 * One whisper in a private thread. peerId is the other party, whichever side sent it.
 */
data class PrivateMessage(
    val id: Long,
    val peerId: String,
    val nickname: String,
    val text: String,
    val created: Long,
    val mine: Boolean = false,
) {
    companion object {
        fun fromJson(json: JSONObject) = PrivateMessage(
            json.optLong("id"), json.optString("peerId"), json.optString("nickname"), json.optString("text"),
            json.optLong("created"), json.optBoolean("mine")
        )
    }
}
