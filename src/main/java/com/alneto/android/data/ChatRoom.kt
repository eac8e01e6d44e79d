/*
 * Models one chat room as an immutable value, built from a server JSON object by the companion's
 * fromJson. Parsing is lenient: absent keys fall back to the same defaults the constructor
 * declares, and some fields accept alternate keys or value types.
 */
package com.alneto.android.data

import org.json.JSONObject

/**
 * Only the first five fields lack defaults. The mediaTrial* nullable fields are null when the
 * server sends no usable trial data.
 */
data class ChatRoom(
    val slug: String,
    val title: String,
    val online: Int,
    val joinPolicy: String,
    val isPrivate: Boolean,
    val canEdit: Boolean = false,
    val canDelete: Boolean = false,
    val canJoin: Boolean = true,
    val canRequest: Boolean = false,
    val access: String = "public",
    val requestStatus: String? = null,
    val kind: String = "standard",
    val description: String = "",
    val category: String = "community",
    val role: String = "visitor",
    val mediaTrialLimited: Boolean = false,
    val mediaTrialExpiresAt: Long? = null,
    val mediaTrialRemainingMs: Long? = null,
    val mediaTrialLimitMs: Long? = null,
    val mediaTrialTier: String? = null,
    val mediaTrialScope: String? = null,
) {
    /**
     * fromJson traces: {"slug":"lobby","title":""} gives title "lobby". "private": true and
     * "private": 1 both give isPrivate true. joinPolicy reads "joinPolicy", then "join_policy",
     * then "public". A requestStatus that is missing, JSON null or blank becomes null. In
     * mediaTrial, a remainingMs of 0 is kept, while an expiresAt or limitMs of 0 becomes null. A
     * tier outside guest, free, pro and max becomes null, and so does any scope other than "room".
     */
    companion object {
        // Media trial fields are read from the nested "mediaTrial" object; out-of-range values become null.
        fun fromJson(json: JSONObject): ChatRoom =
            ChatRoom(
                slug = json.optString("slug"),
                title = json.optString("title").ifBlank { json.optString("slug") },
                online = json.optInt("online", 0),
                joinPolicy = json.optString("joinPolicy", json.optString("join_policy", "public")),
                isPrivate = json.optBoolean("private", false) || json.optInt("private", 0) == 1,
                canEdit = json.optBoolean("canEdit", false),
                canDelete = json.optBoolean("canDelete", false),
                canJoin = json.optBoolean("canJoin", true),
                canRequest = json.optBoolean("canRequest", false),
                access = json.optString("access", "public"),
                requestStatus = if (json.isNull("requestStatus")) null else json.optString("requestStatus").ifBlank { null },
                kind = json.optString("kind", "standard"),
                description = json.optString("description"),
                category = json.optString("category", "community"),
                role = json.optString("role", "visitor"),
                mediaTrialLimited = json.optJSONObject("mediaTrial")?.optBoolean("limited") == true,
                mediaTrialExpiresAt = json.optJSONObject("mediaTrial")?.optLong("expiresAt", 0)?.takeIf { it > 0 },
                mediaTrialRemainingMs = json.optJSONObject("mediaTrial")?.optLong("remainingMs", 0)?.takeIf { it >= 0 },
                mediaTrialLimitMs = json.optJSONObject("mediaTrial")?.optLong("limitMs", 0)?.takeIf { it > 0 },
                mediaTrialTier = json.optJSONObject("mediaTrial")?.optString("tier")?.takeIf { it in setOf("guest", "free", "pro", "max") },
                mediaTrialScope = json.optJSONObject("mediaTrial")?.optString("scope")?.takeIf { it == "room" }
            )
    }
}
