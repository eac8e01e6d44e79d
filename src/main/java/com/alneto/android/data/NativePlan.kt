/*
 * Holds a plan's id, title and its feature strings.
 */
package com.alneto.android.data

data class NativePlan(
    val id: String,
    val title: String,
    val features: List<String>,
)
