/*
 * Immutable state of the room explore list: loaded rooms, search query, category filter, paging
 * position and load status.
 */
package com.alneto.android.ui

import com.alneto.android.data.ChatRoom

data class RoomExploreState(
    val rooms: List<ChatRoom> = emptyList(), val query: String = "", val category: String = "all",
    val page: Int = 0, val hasMore: Boolean = true, val loading: Boolean = false, val error: String? = null
)
