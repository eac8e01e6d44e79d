/*
 * Turns a nullable JSONArray into trimmed strings and drops blanks; null gives an empty list.
 */
package com.alneto.android.data

import org.json.JSONArray

internal fun JSONArray?.asStrings(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { optString(it).trim().ifBlank { null } }
}
