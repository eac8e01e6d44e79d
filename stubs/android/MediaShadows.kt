// Stand-ins for the phone's microphone and audio decoder, which Robolectric lacks: its ShadowMediaRecorder
// writes no file, and its ShadowMediaExtractor and ShadowMediaPlayer know only the sources a test registers.
// These shadows extend Robolectric's and share one placeholder recording: an MPEG-4 audio file (an "ftyp" box of
// brand "M4A ", then an "mdat" box) whose media data is 4 bytes of silence a millisecond (AAC's 32 kbit/s), no
// real audio. The recorder writes it on stop(); the extractor shows such a file as one AAC track; the player
// plays it for its length. Other files stay as Robolectric's shadows treat them. On for every test and the start
// through src/test/resources/robolectric.properties (shadows=stubs.android.ShadowRecordingMediaRecorder,
// stubs.android.ShadowPlaceholderMediaExtractor,stubs.android.ShadowPlaceholderMediaPlayer).
package stubs.android

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

/** The length in milliseconds of a placeholder recording at [path], or null for any other file. */
private fun placeholderMillis(path: String): Int? = runCatching {
    DataInputStream(File(path).inputStream()).use { input ->
        val head = ByteArray(28).also(input::readFully)
        if (String(head, 4, 8, Charsets.ISO_8859_1) != "ftypM4A ") return null
        (input.readInt() - 8) / 4
    }
}.getOrNull()

@Implements(MediaRecorder::class)
class ShadowRecordingMediaRecorder : ShadowMediaRecorder() {
    private var started = 0L

    @Implementation
    override fun start() {
        super.start()
        started = SystemClock.uptimeMillis()
    }

    /** Writes the recording, one second at least (the test clock may stand still while recording). */
    @Implementation
    override fun stop() {
        super.stop()
        val path = outputPath ?: return
        val millis = (SystemClock.uptimeMillis() - started).coerceAtLeast(1000).toInt()
        DataOutputStream(File(path).outputStream()).use { out ->
            out.writeInt(28); out.writeBytes("ftypM4A "); out.writeInt(0); out.writeBytes("M4A mp42isom")
            out.writeInt(8 + millis * 4); out.writeBytes("mdat"); out.write(ByteArray(millis * 4))
        }
    }
}

@Implements(MediaExtractor::class)
class ShadowPlaceholderMediaExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        if (placeholderMillis(path) != null) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), ByteArray(0))
        }
        super.setDataSource(path)
    }
}

@Implements(MediaPlayer::class)
class ShadowPlaceholderMediaPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(path: String) {
        placeholderMillis(path)?.let { addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(it, 0)) }
        super.setDataSource(path)
    }
}
