/*
 * Picks a room's drawable: exact slug matches win first, then a video slug or title keyword, then
 * the locked flag. For example, a locked "support" room still gets the info icon, because slug
 * checks come before locked.
 */
package com.alneto.android.ui

import com.alneto.android.R

internal fun roomArtwork(
    slug: String,
    title: String = "",
    locked: Boolean = false,
): Int = when {
    slug == "general" -> R.drawable.cl_room_message_circle
    slug == "support" -> R.drawable.cl_room_info
    slug == "members" -> R.drawable.cl_room_users
    slug == "subscribers" -> R.drawable.cl_room_crown
    slug == "moderators" -> R.drawable.cl_room_shield
    slug.contains("video") || title.contains("فيديو", ignoreCase = true) ||
        title.contains("video", ignoreCase = true) -> R.drawable.cl_room_video
    locked -> R.drawable.cl_room_shield
    else -> R.drawable.cl_room_message_circle
}
