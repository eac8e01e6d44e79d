/*
 * Validates and normalizes user-entered subscription fields, each returning the cleaned value or
 * null, and combines them with the catalog into one submit check.
 */
package com.alneto.android.data


object SubscriptionRules {
    private val emailPattern = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
    /**
     * Checks only length and character set: any 36 hex digits or hyphens pass, wherever the
     * hyphens sit.
     */
    private val referencePattern = Regex("^[a-fA-F0-9-]{36}$")
    private val transactionPattern = Regex("^[a-zA-Z0-9:_-]{6,100}$")

    fun email(value: String): String? = value.trim().lowercase().takeIf { it.length in 5..254 && emailPattern.matches(it) }
    fun reference(value: String): String? = value.trim().takeIf { referencePattern.matches(it) }

    // A blank transaction id is accepted as-is; a non-blank one must match the pattern.
    fun transaction(value: String): String? = value.trim().takeIf { it.isBlank() || transactionPattern.matches(it) }
    fun canSubmit(catalog: SubscriptionCatalog?, plan: String, period: String, email: String, tx: String, paid: Boolean) =
        catalog?.method != null && catalog.amount(plan, period) > 0 && email(email) != null && transaction(tx) != null && paid
}
