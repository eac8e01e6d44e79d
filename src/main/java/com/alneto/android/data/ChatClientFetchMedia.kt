/*
 * Downloads media by a 32-character lowercase hex id fully into memory, capped at maxBytes, and
 * returns the bytes with the response content type.
 */
package com.alneto.android.data

import java.io.ByteArrayOutputStream
import java.io.IOException

internal suspend fun ChatClient.fetchMediaBytes(mediaId: String, maxBytes: Int): Pair<ByteArray, String> {
  require(Regex("[a-f0-9]{32}").matches(mediaId))
  return http.newCall(request("/media/$mediaId")).execute().use { response ->
    if (!response.isSuccessful) throw IOException("HTTP_${response.code}")
    // A declared length over the cap fails at once; an unknown length (-1) is left to the
    // streaming check.
    if ((response.body?.contentLength() ?: -1L) > maxBytes) throw IOException("FILE_TOO_LARGE")
    val bytes = (response.body?.byteStream() ?: throw IOException("EMPTY_FILE")).use { input ->
      val output = ByteArrayOutputStream(); val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // Checked before writing, so with maxBytes 100 and 96 bytes held, an 8-byte chunk throws.
        if (output.size() + read > maxBytes) throw IOException("FILE_TOO_LARGE")
        output.write(buffer, 0, read)
      }
      output.toByteArray()
    }
    bytes to (response.header("Content-Type") ?: "application/octet-stream")
  }
}
