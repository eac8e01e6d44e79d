package com.alneto.android.data

import org.json.JSONObject

/**
 * The account's current membership, read from /api/engagement/me. An absent or non-positive
 * expiry becomes null.
 */
data class SubscriptionAccount(
    val plan: String,
    val expires: Long?,
) {
    companion object {
        fun fromJson(json: JSONObject): SubscriptionAccount = SubscriptionAccount(
            plan = json.optString("plan", "free"),
            expires = json.optLong("expires", 0).takeIf { it > 0 },
        )
    }
}
