/*
 * Uploads one body of 1 byte to 10 MiB to a room, passing room and encoded filename in the query,
 * and returns the parsed JSON reply.
 */
package com.alneto.android.data

import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ChatClient.uploadContent(room: String, content: ByteArray, filename: String, mime: String): JSONObject {
  require(room.matches(Regex("[a-z0-9-]{1,80}")))
  require(content.isNotEmpty() && content.size <= 10 * 1024 * 1024)
  val name = URLEncoder.encode(filename.take(100), "UTF-8")
  // A MIME type not in plain type/subtype form is replaced by application/octet-stream rather than
  // rejected.
  val safeMime = mime.takeIf { it.matches(Regex("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) } ?: "application/octet-stream"
  val request = Request.Builder().url("$base/api/upload?room=$room&name=$name").header("Origin", base).header("X-Chat-Upload", "1").post(content.toRequestBody(safeMime.toMediaType())).apply { cookie?.let { header("Cookie", it) } }.build()
  return http.newCall(request).execute().use { parse(it) }
}
