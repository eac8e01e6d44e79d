/*
 * Turns JSON arrays into model lists, skipping entries that are not objects.
 */
@file:JvmName("ModelsKt")

package com.alneto.android.data

import org.json.JSONArray

/**
 * Rooms with a blank slug are dropped.
 */
fun JSONArray.toRoomList() = (0 until length()).mapNotNull { optJSONObject(it) }.map(ChatRoom::fromJson).filter { it.slug.isNotBlank() }

fun JSONArray.toMessageList() = (0 until length()).mapNotNull { optJSONObject(it) }.map(ChatMessage::fromJson)

/**
 * Keeps members with a 16-hex peerId, or automated members with a 20-hex siteKey, since && binds
 * tighter than ||.
 */
fun JSONArray.toMemberList() = (0 until length())
    .mapNotNull { optJSONObject(it) }
    .map(ChatMember::fromJson)
    .filter { it.peerId.matches(Regex("[a-f0-9]{16}")) || it.automated && it.siteKey.matches(Regex("[a-f0-9]{20}")) }
