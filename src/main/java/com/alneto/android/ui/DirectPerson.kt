/*
 * Holds a site key and nickname; equality compares both fields.
 */
package com.alneto.android.ui

data class DirectPerson(val siteKey: String, val nickname: String)
