/*
 * Holds monthly and yearly prices; forPeriod returns 0 for any other period name.
 */
package com.alneto.android.data

data class PlanPrice(
    val monthly: Int,
    val yearly: Int,
) {
    fun forPeriod(period: String) = when (period) {
        "monthly" -> monthly
        "yearly" -> yearly
        else -> 0
    }
}
