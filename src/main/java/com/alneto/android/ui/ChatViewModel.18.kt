package com.alneto.android.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatMessage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val mutableState = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = mutableState

    private var audioTicker: Job? = null
    private var audioPlayer: MediaPlayer? = null
    private var playingFile: File? = null
    private var audioFocus: AudioFocusRequest? = null

    // Bumped on every start/stop so stale async callbacks can detect they are outdated.
    private var voiceSerial = 0L
    private val playbackAudioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Any focus change, including a transient loss, stops playback instead of pausing it.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { stopAudio() }

    fun stopAudio() {
        voiceSerial += 1L
        audioTicker?.cancel()
        audioTicker = null
        // Clear the field first so callbacks fired during stop/release fail their identity checks.
        val player = audioPlayer
        audioPlayer = null
        runCatching { player?.stop() }
        runCatching { player?.release() }
        audioFocus?.let { runCatching { playbackAudioManager.abandonAudioFocusRequest(it) } }
        audioFocus = null
        playingFile?.let { runCatching { it.delete() } }
        playingFile = null
        mutableState.update {
            it.copy(
                playingAudioId = null,
                audioState = "idle",
                audioDuration = 0,
                audioPosition = 0,
            )
        }
    }

    fun toggleVoicePlayback(message: ChatMessage) {
        val messageId = message.mediaId ?: return
        val isVoice = message.mime?.startsWith("audio/") == true
        if (!isVoice || message.room != mutableState.value.currentRoom) return
        if (mutableState.value.playingAudioId == messageId) {
            stopAudio()
            return
        }
        stopAudio()
        // stopAudio() has just bumped the serial, so this value identifies only this attempt; any
        // later stop or start makes it stale.
        val serial = ++voiceSerial
        val room = message.room
        mutableState.update { it.copy(playingAudioId = messageId, audioState = "loading") }
        viewModelScope.launch {
            try {
                val app = getApplication<Application>()
                val file = withContext(Dispatchers.IO) {
                    resolveVoiceFile(messageId, app)
                }
                // The file was resolved off the main thread. If the user stopped, switched message
                // or left the room meanwhile, nothing owns this file, so delete it here.
                if (serial != voiceSerial || room != mutableState.value.currentRoom) {
                    file.delete()
                    return@launch
                }
                val player = MediaPlayer()
                try {
                    player.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build(),
                    )
                    player.setVolume(1f, 1f)
                    player.setOnCompletionListener {
                        // The identity check keeps a replaced or released player's callbacks from
                        // stopping the current playback.
                        if (audioPlayer === player) stopAudio()
                    }
                    player.setOnErrorListener { _, what, extra ->
                        if (audioPlayer === player) {
                            stopAudio()
                            notifyError("تعذّر فك ترميز الرسالة الصوتية (خطأ $what/$extra)")
                        }
                        // Returning true marks the error as handled, so the completion listener is
                        // not also called.
                        true
                    }
                    // Preparation is asynchronous; skip if this attempt was superseded while it
                    // ran.
                    player.setOnPreparedListener { prepared ->
                        if (serial != voiceSerial || audioPlayer !== prepared) return@setOnPreparedListener
                        val attrs = AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(attrs)
                            .setOnAudioFocusChangeListener(focusListener)
                            .build()
                        if (playbackAudioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            stopAudio()
                            notifyError("الصوت مستخدم من تطبيق آخر؛ تعذّر تشغيل الرسالة")
                            return@setOnPreparedListener
                        }
                        // Store the focus request before starting so stopAudio() abandons it if
                        // start fails.
                        audioFocus = focusRequest
                        runCatching {
                            prepared.start()
                            mutableState.update {
                                it.copy(
                                    audioState = "playing",
                                    audioDuration = prepared.duration.coerceAtLeast(0),
                                    audioPosition = 0,
                                )
                            }
                            audioTicker?.cancel()
                            audioTicker = viewModelScope.launch { tickAudio(prepared) }
                        }.onFailure {
                            stopAudio()
                            notifyError(it.message ?: "تعذّر بدء تشغيل الصوت")
                        }
                    }
                    player.setDataSource(file.absolutePath)
                    // Set before prepareAsync so the prepared listener's identity check passes and
                    // stopAudio() can release the player and delete the file.
                    audioPlayer = player
                    playingFile = file
                    player.prepareAsync()
                } catch (error: Exception) {
                    // Release here because stopAudio() can no longer reach a player that was never
                    // stored or has been cleared; rethrow so the outer handler decides whether to
                    // report.
                    if (audioPlayer === player) audioPlayer = null
                    runCatching { player.release() }
                    file.delete()
                    throw error
                }
            } catch (error: Exception) {
                // A superseded attempt fails silently so it does not reset the newer playback's
                // state.
                if (serial == voiceSerial) {
                    stopAudio()
                    notifyError(error.message ?: "تعذّر تشغيل المقطع الصوتي")
                }
            }
        }
    }

    fun openAttachment(message: ChatMessage) {
        val mediaId = message.mediaId ?: return
        val mime = message.mime ?: "application/octet-stream"
        viewModelScope.launch {
            try {
                val app = getApplication<Application>()
                val uri = withContext(Dispatchers.IO) {
                    resolveAttachmentUri(mediaId, mime, app)
                }
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, mime)
                    addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_ACTIVITY_NEW_TASK,
                    )
                }
                app.startActivity(intent)
            } catch (error: Exception) {
                notifyError(error.message ?: "لا يوجد تطبيق لفتح الملف")
            }
        }
    }
}
