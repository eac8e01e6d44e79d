package com.alneto.android.ui

import android.app.Application
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import com.alneto.android.data.ChatNotifications
import com.alneto.android.data.ChatRoom
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val client = ChatClient(application)
    internal val media = NativeRoomCall(application) { client.sendJson(it) }
    private val notifier = ChatNotifications(application)
    private var foreground = true
    private val mutableState =
        MutableStateFlow(ChatUiState(notificationsEnabled = notifier.enabled))
    val state: StateFlow<ChatUiState> = mutableState
    private val mutableDirect = MutableStateFlow(DirectUiState())
    val direct: StateFlow<DirectUiState> = mutableDirect
    private val mutablePersonal = MutableStateFlow(PersonalHubState())
    val personal: StateFlow<PersonalHubState> = mutablePersonal
    private val mutableExplore = MutableStateFlow(RoomExploreState())
    val explore: StateFlow<RoomExploreState> = mutableExplore
    private var searchSequence = 0
    private var peopleSearchQuery = ""
    private var peopleSearchJob: Job? = null
    private val mutableCheckout = MutableStateFlow(SubscriptionUiState())
    val checkout: StateFlow<SubscriptionUiState> = mutableCheckout
    private var reconnectAttempt = 0
    private var reconnectJob: Job? = null
    private var pendingRoom: String? = null
    private var pendingInvite: String? = null
    private var mediaRecoveryRoom: String? = null
    private var shuttingDown = false
    private var mediaGraceJob: Job? = null
    private var listenerStartRoom: String? = null
    private var userStartingMedia = false
    private var voiceSerial = 0L
    private var identityEpoch = 0L
    private var accountBeforeAddSlot: String? = null
    private var audioPlayer: MediaPlayer? = null
    private var audioTicker: Job? = null
    private val playbackAudioManager = application.getSystemService(AudioManager::class.java)
    private var audioFocus: AudioFocusRequest? = null
    /**
     * Transient loss only pauses so regaining focus can resume. Permanent loss stops playback, and
     * other focus changes are ignored.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS -> stopAudio()
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> runCatching { audioPlayer?.pause() }
            AudioManager.AUDIOFOCUS_GAIN -> runCatching { audioPlayer?.start() }
        }
    }
    private var playingFile: File? = null
    private val allowedReactions = setOf("👍", "❤️", "😂", "😮", "😢", "👏")
    private val googleAvailable = MutableStateFlow(false)
    val canSignInGoogle: StateFlow<Boolean> = googleAvailable
    private val pendingCallOpen = MutableStateFlow(false)
    val callOpenRequested: StateFlow<Boolean> = pendingCallOpen

    init {
        refreshGoogleSignIn()
        refreshSavedAccounts()
        refreshGuestSuggestion()
        viewModelScope.launch {
            val account = client.accountInfo()
            val nickname = client.restoreNickname()
            mutableState.update {
                it.copy(account = account)
            }
            // An unverified account waits for e-mail confirmation instead of joining the chat.
            if (account != null && !account.optBoolean("emailVerified")) {
                // A blank e-mail leaves the notice null.
                mutableState.update { it.copy(loading = false, accountEmailNotice = account.optString("email").takeIf(String::isNotBlank)) }
            } else if (nickname != null) {
                startChat(nickname)
            } else {
                mutableState.update { it.copy(loading = false) }
            }
        }
    }

    fun searchRooms(query: String = "", category: String = "all", more: Boolean = false) {
        // Any category outside the three known values falls back to "all".
        val safeCategory = category.takeIf { it in setOf("all", "official", "community") } ?: "all"
        // The 70-character cap applies before trimming, so the sent query can be shorter than 70.
        val safeQuery = query.take(70).trim()
        // A follow-up page is dropped while a load runs, when the last response said no more
        // pages, or when the query or category differs from the shown list, so one search's page
        // never lands on another's results.
        if (more && (mutableExplore.value.loading || !mutableExplore.value.hasMore || mutableExplore.value.query != safeQuery || mutableExplore.value.category != safeCategory)) return
        // Page advances by one from the last successful page, e.g. page 2 shown gives page 3. It
        // is stored only on success, so a failed "more" retries the same page.
        val page = if (more) mutableExplore.value.page + 1 else 0
        // Responses from older searches are ignored once a newer one has started.
        val sequence = ++searchSequence
        // A fresh search clears the list and assumes more pages until the first response says
        // otherwise.
        mutableExplore.update { it.copy(rooms = if (more) it.rooms else emptyList(), query = safeQuery, category = safeCategory, hasMore = if (more) it.hasMore else true, loading = true, error = null) }
        viewModelScope.launch {
            runCatching { client.exploreRooms(safeQuery, safeCategory, page) }
                .onSuccess { response ->
                    if (sequence != searchSequence) return@onSuccess
                    val array = response.optJSONArray("rooms")
                    // A missing "rooms" array gives an empty list, and entries that are not
                    // objects or that fromJson maps to null are skipped.
                    val rooms = (0 until (array?.length() ?: 0)).mapNotNull { index -> array?.optJSONObject(index)?.let(ChatRoom::fromJson) }
                    mutableExplore.update {
                        it.copy(
                            rooms = if (more) (it.rooms + rooms).distinctBy(ChatRoom::slug) else rooms,
                            page = page,
                            hasMore = response.optBoolean("hasMore"),
                            loading = false,
                            error = null,
                        )
                    }
                }
                .onFailure { error ->
                    if (sequence == searchSequence) mutableExplore.update { it.copy(loading = false, error = error.message ?: "تعذر تحميل الغرف") }
                }
        }
    }

    fun goHome() {
        val left = mutableState.value.currentRoom
        // Outside a room there is nothing to stop or leave.
        if (left.isBlank()) return
        // Audio and the call are stopped before the leave message is sent.
        stopAudio()
        leaveCall()
        // The leave message is sent only while connected, but local room state is cleared either
        // way.
        if (mutableState.value.connected) client.send("leave", left)
        mutableState.update {
            it.copy(
                joiningRoom = false,
                currentRoom = "",
                users = emptyList(),
                messages = emptyList(),
                mediaPeers = emptyList(),
                replyTo = null,
                mediaSlots = emptyMap(),
                selectedProfile = null,
                reactions = emptyMap(),
            )
        }
    }

}
