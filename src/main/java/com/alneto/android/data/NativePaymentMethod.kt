/*
 * Holds one payment option's id, label, account and type as strings.
 */
package com.alneto.android.data

data class NativePaymentMethod(
    val id: String,
    val label: String,
    val account: String,
    val type: String,
)
