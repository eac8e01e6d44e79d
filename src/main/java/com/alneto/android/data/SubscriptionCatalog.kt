/*
 * Builds a subscription catalog from a payment-config JSON and a tiers JSON, tolerating missing
 * keys throughout. Prices are kept only for pro and max, payment methods are filtered to enabled
 * Binance ID entries with one chosen as active, and plans are limited to pro and max.
 * SubscriptionRules.canSubmit uses amount to reject unpriced choices.
 */
package com.alneto.android.data

import org.json.JSONArray
import org.json.JSONObject

data class SubscriptionCatalog(
    val pricing: Map<String, PlanPrice>,
    val method: NativePaymentMethod?,
    val plans: List<NativePlan>,
) {
    /**
     * Any plan outside the pricing map yields 0, e.g. amount("basic", "monthly") is 0.
     */
    fun amount(plan: String, period: String): Int = pricing[plan]?.forPeriod(period) ?: 0

    companion object {
        fun fromJson(payment: JSONObject, tiers: JSONObject): SubscriptionCatalog {
            val pricingJson = payment.optJSONObject("pricing") ?: JSONObject()
            // The keys are fixed, so a missing plan object or field is priced as 0 through optInt.
            val pricing = listOf("pro", "max").associateWith { plan ->
                val values = pricingJson.optJSONObject(plan) ?: JSONObject()
                PlanPrice(values.optInt("monthly"), values.optInt("yearly"))
            }
            val methodsJson = payment.optJSONArray("methods") ?: JSONArray()
            val methods = buildList {
                for (index in 0 until methodsJson.length()) {
                    val item = methodsJson.optJSONObject(index) ?: continue
                    if (!item.optBoolean("enabled") || item.optString("type") != "binance_id" || item.optString("account").isBlank()) continue
                    add(NativePaymentMethod(item.optString("id"), item.optString("label", "Binance ID"), item.optString("account"), item.optString("type")))
                }
            }
            val defaultMethodId = payment.optString("defaultMethodId")
            // Falls back to the first kept method when defaultMethodId matches none, and is null
            // when no method passed the filter.
            val method = methods.firstOrNull { it.id == defaultMethodId } ?: methods.firstOrNull()
            val plansJson = tiers.optJSONArray("plans") ?: JSONArray()
            val plans = buildList {
                for (index in 0 until plansJson.length()) {
                    val item = plansJson.optJSONObject(index) ?: continue
                    val id = item.optString("id")
                    if (id !in setOf("pro", "max")) continue
                    // A blank title becomes a generated one, e.g. "Chat Live PRO" for id "pro".
                    add(NativePlan(id, item.optString("title").ifBlank { "Chat Live ${id.uppercase()}" }, item.optJSONArray("features").asStrings()))
                }
            }
            return SubscriptionCatalog(pricing, method, plans)
        }
    }
}
