/*
 * Downloads a received voice attachment through the view model's client, caches it under the app
 * cache directory and checks that it holds an audio track. The bytes are written first because
 * MediaExtractor reads from a file path, and a failed track check deletes the file before
 * rethrowing.
 */
package com.alneto.android.ui

import android.app.Application
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.io.IOException

internal class VoiceFileLoader(
    private val viewModel: ChatViewModel,
    private val id: String,
    private val app: Application
) {
    suspend operator fun invoke(): File {
        // The id and 10 * 1024 * 1024 = 10,485,760 are passed to mediaBytes; only the first
        // component of the result is kept.
        val (bytes) = viewModel.client.mediaBytes(id, 10 * 1024 * 1024)
        // Payloads under 256 bytes are rejected before anything is written, so a 200-byte response
        // throws here.
        if (bytes.size < 256) {
            throw IOException("الملف الصوتي فارغ أو تالف")
        }
        val cacheDir = File(app.cacheDir, "voice_notes_received")
        cacheDir.mkdirs()
        // The name comes from the id, so loading the same id again overwrites the earlier cached
        // copy.
        val file = File(cacheDir, "voice_$id.m4a")
        return file.also {
            file.writeBytes(bytes)
            // Drop the cached file unless it contains at least one audio track
            try {
                val extractor = MediaExtractor()
                try {
                    extractor.setDataSource(file.absolutePath)
                    val hasAudio = (0 until extractor.trackCount).any { trackIndex ->
                        extractor.getTrackFormat(trackIndex)
                            .getString(MediaFormat.KEY_MIME)
                            ?.startsWith("audio/") == true
                    }
                    if (!hasAudio) {
                        throw IOException("المرفق لا يحتوي على مسار صوت قابل للتشغيل")
                    }
                } finally {
                    // Released in finally so the extractor is freed whether probing succeeds or
                    // throws.
                    extractor.release()
                }
            } catch (error: Exception) {
                file.delete()
                throw error
            }
        }
    }
}
