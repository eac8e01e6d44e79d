/*
 * Holds a chat room member read from server JSON, where the opt getters turn missing keys into
 * empty strings or false instead of throwing.
 */
package com.alneto.android.data

import org.json.JSONObject

data class ChatMember(val peerId: String, val nickname: String, val registered: Boolean = false, val role: String = "", val siteKey: String = "", val automated: Boolean = false) {
    companion object {
        fun fromJson(json: JSONObject) = ChatMember(
            json.optString("peerId"), json.optString("nickname"), json.optBoolean("registered"), json.optString("role"), json.optString("siteKey"), json.optBoolean("automated", false)
        )
    }
}
