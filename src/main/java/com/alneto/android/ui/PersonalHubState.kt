/*
 * Immutable snapshot of the personal hub screen: three room lists, saved friends, progress flags
 * and an optional error.
 */
package com.alneto.android.ui

import com.alneto.android.data.ChatRoom

data class PersonalHubState(
    val loading: Boolean = false,
    val busy: Boolean = false,
    val favorites: List<ChatRoom> = emptyList(),
    val recent: List<ChatRoom> = emptyList(),
    val conversations: List<ChatRoom> = emptyList(),
    val friends: List<SavedFriend> = emptyList(),
    val error: String? = null
) {
    /**
     * Rebuilt on every read; duplicate slugs collapse into one entry.
     */
    val favoriteSlugs: Set<String> get() = favorites.mapTo(HashSet(), ChatRoom::slug)
}
