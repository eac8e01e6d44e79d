/*
 * Holds one chat message parsed from server JSON by fromJson, which fills absent fields with
 * defaults rather than failing. Optional fields become null when blank or invalid, and reactions
 * keep only positive counts.
 */
package com.alneto.android.data

import org.json.JSONObject

data class ChatMessage(
    val id: Long,
    val room: String,
    val nickname: String,
    val body: String,
    val created: Long,
    val kind: String,
    val senderKey: String = "",
    val mine: Boolean = false,
    val replyTo: Long? = null,
    val replyName: String? = null,
    val replyBody: String? = null,
    val mediaId: String? = null,
    val mime: String? = null,
    val reactions: Map<String, Int> = emptyMap(),
    val myReaction: String? = null
) {
    companion object {
        fun fromJson(json: JSONObject): ChatMessage {
            val reactionJson = json.optJSONObject("reactions")
            val reactions = buildMap {
                // Zero, negative or non-numeric counts (optInt gives 0) are dropped, so
                // {"a":2,"b":0} yields only a=2.
                if (reactionJson != null) for (key in reactionJson.keys()) {
                    val count = reactionJson.optInt(key)
                    if (count > 0) put(key, count)
                }
            }
            // kind defaults to "text"; a replyTo of 0 or below becomes null; mediaId survives only
            // as exactly 32 lowercase hex characters.
            return ChatMessage(
                json.optLong("id"), json.optString("room"), json.optString("nickname"), json.optString("body"),
                json.optLong("created"), json.optString("kind", "text"), json.optString("senderKey"), json.optBoolean("mine"),
                json.optLong("replyTo").takeIf { it > 0L }, json.optString("replyName").ifBlank { null },
                json.optString("replyBody").ifBlank { null }, json.optString("mediaId").ifBlank { null }.takeIf { it?.matches(Regex("[a-f0-9]{32}")) == true },
                json.optString("mime").ifBlank { null }, reactions, json.optString("myReaction").ifBlank { null }
            )
        }
    }
}
