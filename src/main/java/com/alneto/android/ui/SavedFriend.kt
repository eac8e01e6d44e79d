package com.alneto.android.ui

/**
 * A friend from the personal overview: the friend's key and name, whether they are online, their
 * site key and the direct room shared with them, when the server sends valid ones.
 */
data class SavedFriend(
    val key: String,
    val displayName: String,
    val online: Boolean,
    val siteKey: String?,
    val room: String?,
    val relationship: String = "friend",
)
