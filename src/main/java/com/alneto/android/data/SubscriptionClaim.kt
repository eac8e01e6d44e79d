/*
 * Reads the claim nested under a "claim" key of a response and throws IllegalArgumentException
 * with PAYMENT_CLAIM_MISSING when that object is absent. Missing fields inside it do not throw:
 * the opt getters turn strings into empty strings and numbers into 0.
 */
package com.alneto.android.data

import org.json.JSONObject

data class SubscriptionClaim(
    val reference: String,
    val plan: String,
    val period: String,
    val amountUsd: Int,
    val status: String,
    val created: Long,
) {
    companion object {
        fun fromJson(json: JSONObject): SubscriptionClaim {
            val claim = json.optJSONObject("claim") ?: throw IllegalArgumentException("PAYMENT_CLAIM_MISSING")
            return SubscriptionClaim(
                reference = claim.optString("reference"),
                plan = claim.optString("plan"),
                period = claim.optString("period"),
                amountUsd = claim.optInt("amountUsd"),
                status = claim.optString("status"),
                created = claim.optLong("created"),
            )
        }
    }
}
