/*
 * Holds the Android chat client's UI state: session and account switching, room browsing and
 * history, direct conversations, the personal hub, subscription checkout, calls and voice-note
 * playback. Suspend calls on ChatClient and events from its socket are folded into several
 * MutableStateFlows, each exposed read-only to the UI. Generation counters (identityEpoch,
 * searchSequence, voiceSerial) are captured when async work starts, and any result is dropped if
 * the counter has moved on by the time it arrives. Every identity change goes through
 * resetIdentityUi, which tears down call, audio, socket and per-identity state, and then startChat
 * logs in, connects and rejoins. After a reconnect, the open room is joined again, and its
 * "joined" reply restores a call that was kept alive through the drop.
 */
package com.alneto.android.ui

import android.app.Activity
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import com.alneto.android.data.ChatMember
import com.alneto.android.data.ChatMessage
import com.alneto.android.data.ChatNotifications
import com.alneto.android.data.ChatPushTransport
import com.alneto.android.data.ChatRoom
import com.alneto.android.data.DeviceAccount
import com.alneto.android.data.PrivateMessage
import com.alneto.android.data.SubscriptionRules
import com.alneto.android.data.toMemberList
import com.alneto.android.data.toMessageList
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * An AndroidViewModel, so it can reach the Application for services, content resolution and file
 * paths; all async work runs in viewModelScope and is cancelled when the view model is cleared.
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        /**
         * Peer ids are exactly 16 lowercase hex characters; openPrivate and incoming whisper
         * events reject anything else.
         */
        private val PEER_ID_PATTERN = Regex("[a-f0-9]{16}")
    }

    /**
     * Public because the top-level uploadAttachment reaches it through the view model; it is also
     * the transport for call signaling.
     */
    val client = ChatClient(application.applicationContext)
    /**
     * Call signaling is sent over the chat socket through this lambda, so any socket drop also
     * cuts signaling; preserveCallDuringSignalingDrop covers that gap.
     */
    internal val media = NativeRoomCall(application) { client.sendJson(it) }
    private val notifier = ChatNotifications(application)
    /**
     * Set only by setForeground. It decides between system notifications (background) and in-app
     * messages (foreground), and it gates auto-listen and turning the camera on.
     */
    @Volatile private var foreground = false
    /**
     * The initial notification toggle is read from the stored notifier setting, so it matches
     * across restarts.
     */
    internal val mutableState =
        MutableStateFlow(ChatUiState(notificationsEnabled = notifier.enabled))
    val state: StateFlow<ChatUiState> = mutableState
    private val mutableDirect = MutableStateFlow(DirectUiState())
    val direct: StateFlow<DirectUiState> = mutableDirect
    private val mutablePersonal = MutableStateFlow(PersonalHubState())
    val personal: StateFlow<PersonalHubState> = mutablePersonal
    private val mutableExplore = MutableStateFlow(RoomExploreState())
    val explore: StateFlow<RoomExploreState> = mutableExplore
    /**
     * Increased by each new room search and by resetIdentityUi; a search response is applied only
     * if this still equals the value it captured.
     */
    private var searchSequence = 0
    /**
     * The last normalized people query. refreshDirect sends it to directState, so it applies to
     * every direct refresh, not only the ones started by searchPeople.
     */
    private var peopleSearchQuery = ""
    /**
     * Only the newest people search may wait and refresh; starting a new one cancels the old job.
     */
    private var peopleSearchJob: Job? = null
    private val mutableCheckout = MutableStateFlow(SubscriptionUiState())
    val checkout: StateFlow<SubscriptionUiState> = mutableCheckout
    /**
     * Counts consecutive reconnect attempts for the back-off delay; handleOnlineChange resets it
     * on a successful connection and retryConnection resets it on a manual retry.
     */
    private var reconnectAttempt = 0
    private var reconnectJob: Job? = null
    /**
     * Deep-link slug kept until the user is logged in; startChat opens it and clears it.
     */
    private var pendingRoom: String? = null
    /**
     * Private invite token kept until login, then redeemed by startChat or openInvite.
     */
    private var pendingInvite: String? = null
    /**
     * The room whose call is being kept alive through a socket drop. Cleared by leaveCall or by a
     * successful restoreMediaAfterRoomRejoin; the grace timer ends the call only while it still
     * names the same room.
     */
    private var mediaRecoveryRoom: String? = null
    /**
     * While true, connect and any scheduled reconnect refuse to open a socket. resetIdentityUi and
     * onCleared set it; startChat clears it.
     */
    private var shuttingDown = false
    /**
     * The single pending grace timer that ends a call if signaling does not come back.
     */
    private var mediaGraceJob: Job? = null
    /**
     * The room for which an automatic listen-only join is in flight. Repeated call-state events
     * for that room cannot start a second one.
     */
    private var listenerStartRoom: String? = null
    /**
     * True while joinCall sets up a user-requested call. Auto-listen backs off so it cannot race
     * the user's own join.
     */
    private var userStartingMedia = false
    // Bumped on every start/stop so stale async callbacks can detect they are outdated.
    private var voiceSerial = 0L
    // Results are only applied if this value is unchanged since the request started.
    private var identityEpoch = 0L
    /**
     * The slot that was active when the add-account flow began; cancelAddAccount switches back to
     * it, and startChat clears it.
     */
    private var accountBeforeAddSlot: String? = null
    /**
     * The current voice-note player. Player callbacks compare their own player to this field by
     * identity, so callbacks from a replaced or stopped player do nothing.
     */
    internal var audioPlayer: MediaPlayer? = null
    private var audioTicker: Job? = null
    /**
     * Used only to request and give up audio focus for voice-note playback.
     */
    private val playbackAudioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var audioFocus: AudioFocusRequest? = null
    /**
     * Permanent loss stops and releases playback entirely; transient loss pauses and gain resumes
     * the same player. Other focus changes, such as ducking, are ignored.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS -> stopAudio()
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> runCatching { audioPlayer?.pause() }
            AudioManager.AUDIOFOCUS_GAIN -> runCatching { audioPlayer?.start() }
        }
    }
    /**
     * The downloaded voice file behind the current playback; stopAudio deletes it, so each
     * playback downloads its file again.
     */
    private var playingFile: File? = null
    /**
     * reactTo drops any emoji outside this set before contacting the server.
     */
    private val allowedReactions = setOf("👍", "❤️", "😂", "😮", "😢", "👏")
    /**
     * Stays false until the server configuration reports sign-in as enabled; any fetch failure
     * also leaves it false.
     */
    private val googleAvailable = MutableStateFlow(false)
    val canSignInGoogle: StateFlow<Boolean> = googleAvailable
    /**
     * A one-shot request flag: requestCallPanel raises it and the UI lowers it with
     * consumeCallPanel after opening the call panel.
     */
    private val pendingCallOpen = MutableStateFlow(false)
    val callOpenRequested: StateFlow<Boolean> = pendingCallOpen

    /**
     * Google availability, saved accounts and a guest name suggestion load in parallel, while the
     * session restore below decides the first screen: verification, chat, or login.
     */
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
                mutableState.update { it.copy(loading = false, verificationEmail = account.optString("email").takeIf(String::isNotBlank)) }
            } else if (nickname != null) {
                startChat(nickname)
            } else {
                mutableState.update { it.copy(loading = false) }
            }
        }
    }

    /**
     * Category falls back to "all" when unknown; the query is cut to 70 characters and then
     * trimmed. more = true asks for the next page of the same search, for example page 2 after
     * page 1 has been shown.
     */
    fun searchRooms(query: String = "", category: String = "all", more: Boolean = false) {
        val safeCategory = category.takeIf { it in setOf("all", "official", "community") } ?: "all"
        val safeQuery = query.take(70).trim()
        // Paging is refused while a page is loading, when the server reported no more pages, or
        // when the query or category differs from the list on screen, so pages of different
        // searches never mix.
        if (more && (mutableExplore.value.loading || !mutableExplore.value.hasMore || mutableExplore.value.query != safeQuery || mutableExplore.value.category != safeCategory)) return
        // Page numbers are zero-based, and a fresh search always restarts at page 0.
        val page = if (more) mutableExplore.value.page + 1 else 0
        // Responses from older searches are ignored once a newer one has started.
        val sequence = ++searchSequence
        // A fresh search empties the list and assumes more pages exist until the first response
        // says otherwise; a paging request keeps both.
        mutableExplore.update { it.copy(rooms = if (more) it.rooms else emptyList(), query = safeQuery, category = safeCategory, hasMore = if (more) it.hasMore else true, loading = true, error = null) }
        viewModelScope.launch {
            runCatching { client.exploreRooms(safeQuery, safeCategory, page) }
                .onSuccess { response ->
                    if (sequence != searchSequence) return@onSuccess
                    val array = response.optJSONArray("rooms")
                    // Array entries that are not JSON objects are skipped; a missing "rooms" array
                    // gives an empty page.
                    val rooms = (0 until (array?.length() ?: 0)).mapNotNull { index -> array?.optJSONObject(index)?.let(ChatRoom::fromJson) }
                    // Appended pages are de-duplicated by slug, so a room that moved between pages
                    // on the server appears once, at its first position.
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

    /**
     * Leaves the open room and returns to the room-less home view. Playback and the call end
     * first, so nothing keeps running for a room that is no longer shown.
     */
    fun goHome() {
        val left = mutableState.value.currentRoom
        if (left.isBlank()) return
        stopAudio()
        leaveCall()
        // The server is told about the leave only while connected; while offline the local state
        // is still cleared.
        if (mutableState.value.connected) client.send("leave", left)
        mutableState.update {
            it.copy(
                historyLoading = false,
                currentRoom = "",
                members = emptyList(),
                messages = emptyList(),
                visibleMediaParticipants = emptyList(),
                replyTo = null,
                mediaSlots = emptyMap(),
                selectedProfile = null,
                reactions = emptyMap(),
            )
        }
    }

    /**
     * Guests have no personal hub, and a load already in flight is not duplicated. The epoch is
     * read inside the coroutine, so a result that lands after an account switch is dropped.
     */
    fun refreshPersonal() {
        val current = mutableState.value
        if (!current.loggedIn || mutablePersonal.value.loading) return
        viewModelScope.launch {
            val epoch = identityEpoch
            mutablePersonal.update { it.copy(loading = true, error = null) }
            runCatching { client.personalOverview() }.onSuccess { data ->
                if (epoch != identityEpoch) return@onSuccess
                val friendsArray = data.optJSONArray("friends")
                val friends = (0 until (friendsArray?.length() ?: 0)).mapNotNull { index ->
                    val friend = friendsArray?.optJSONObject(index) ?: return@mapNotNull null
                    val key = friend.optString("key")
                    // Friends need a 20-hex key or they are dropped. siteKey and room are optional
                    // and become null when they do not match their own formats; the nickname is
                    // cut to 60 characters.
                    if (!key.matches(Regex("[a-f0-9]{20}"))) return@mapNotNull null
                    SavedFriend(
                        key,
                        friend.optString("nickname").take(60),
                        friend.optBoolean("online"),
                        friend.optString("siteKey")
                            .takeIf { Regex("[a-f0-9]{20}").matches(it) },
                        friend.optString("room")
                            .takeIf { value -> value.matches(Regex("direct-[a-f0-9]{24}")) }
                    )
                }
                mutablePersonal.update {
                    it.copy(
                        loading = false,
                        favorites = parseRooms(data, "favorites"),
                        recent = parseRooms(data, "recent"),
                        conversations = parseRooms(data, "conversations"),
                        friends = friends
                    )
                }
            }.onFailure { error ->
                if (epoch != identityEpoch) return@onFailure
                mutablePersonal.update {
                    it.copy(loading = false, error = error.message ?: "تعذر تحميل بيانات حسابك")
                }
            }
        }
    }

    /**
     * Reads one named array of room objects; a missing array or non-object entries give an empty
     * or shorter list instead of an error.
     */
    private fun parseRooms(data: JSONObject, key: String): List<ChatRoom> {
        val array = data.optJSONArray(key)
        return (0 until (array?.length() ?: 0)).mapNotNull { index ->
            array?.optJSONObject(index)?.let { ChatRoom.fromJson(it) }
        }
    }

    /**
     * The direction comes from the local favorites list: a slug already listed is sent with false,
     * otherwise with true. The busy flag blocks a second tap until the server answers.
     */
    fun toggleFavorite(slug: String) {
        val current = mutableState.value
        if (!current.loggedIn || mutablePersonal.value.busy) return
        // This relies on the favorites loaded by the last refreshPersonal; a stale list sends the
        // opposite of what the user sees.
        val isFavorite = mutablePersonal.value.favorites.any { it.slug == slug }
        mutablePersonal.update { it.copy(busy = true) }
        viewModelScope.launch {
            val epoch = identityEpoch
            runCatching { client.setFavorite(slug, !isFavorite) }.onSuccess {
                if (epoch != identityEpoch) return@onSuccess
                mutablePersonal.update { it.copy(busy = false) }
                // No local edit is made; the list is reloaded from the server so it shows the
                // stored result.
                refreshPersonal()
            }.onFailure { error ->
                if (epoch != identityEpoch) return@onFailure
                mutablePersonal.update { it.copy(busy = false, error = error.message) }
            }
        }
    }

    /**
     * Query is cut to 60 characters and trimmed. Each call replaces the pending job, so only the
     * newest query can trigger a refresh.
     */
    fun searchPeople(query: String) {
        val normalized = query.take(60).trim()
        peopleSearchQuery = normalized
        peopleSearchJob?.cancel()
        peopleSearchJob = viewModelScope.launch {
            // Wait for a running direct load to finish, polling at most 60 times.
            var attempts = 0
            // 60 polls of 50 ms wait at most about 3 seconds; if a load is still running after
            // that, refreshDirect returns early and this query is not sent.
            while (mutableDirect.value.loading && attempts < 60) {
                attempts += 1
                delay(50)
            }
            // Only refresh if no newer query has been requested meanwhile.
            if (peopleSearchQuery == normalized) refreshDirect()
        }
    }

    /**
     * Skipped for guests and while another direct load or a directAction is running. directAction
     * calls this again after clearing busy, so its changes still get reloaded.
     */
    fun refreshDirect() {
        if (!mutableState.value.loggedIn || mutableDirect.value.busy || mutableDirect.value.loading) return
        viewModelScope.launch {
            // side is the direction used when an item has none. It picks the name field: "to" for
            // outgoing, "from" otherwise. The recent list is parsed with "incoming", so a recent
            // item without a direction shows its "from" name.
            fun parseRequests(array: JSONArray?, side: String): List<DirectRequest> = buildList {
                for (i in 0 until (array?.length() ?: 0)) {
                    val item = array?.optJSONObject(i) ?: continue
                    val id = item.optString("id")
                    if (!id.matches(Regex("[A-Za-z0-9_-]{32}"))) continue
                    // Ids must be 32 URL-safe characters. Rooms are kept only as
                    // direct-followed-by-24-hex, or null. created defaults to 0 and status
                    // defaults to pending.
                    add(
                        DirectRequest(
                            id = id,
                            nickname = item.optString(if (item.optString("direction", side) == "outgoing") "to" else "from"),
                            status = item.optString("status", "pending"),
                            room = item.optString("room").takeIf { value -> value.matches(Regex("direct-[a-f0-9]{24}")) },
                            created = item.optLong("created", 0),
                            direction = item.optString("direction", side),
                        )
                    )
                }
            }

            // Captured before the request; resetIdentityUi bumps it, and the result is then thrown
            // away.
            val epoch = identityEpoch
            mutableDirect.update { it.copy(loading = true) }
            try {
                // The current people query is sent with every direct refresh, so the people list
                // always matches the last search.
                val data = client.directState(peopleSearchQuery)
                // Drop results that arrive after the signed-in identity changed.
                if (epoch != identityEpoch) return@launch
                val people = data.optJSONArray("people")
                val incoming = data.optJSONArray("incoming")
                val outgoing = data.optJSONArray("outgoing")
                val recent = data.optJSONArray("recent")
                val conversations = data.optJSONArray("rooms")
                mutableDirect.update {
                    it.copy(
                        loading = false,
                        people = buildList {
                            for (i in 0 until (people?.length() ?: 0)) {
                                val item = people?.optJSONObject(i) ?: continue
                                val key = item.optString("siteKey")
                                // People without a 20-hex siteKey cannot be sent a request, so
                                // they are not listed.
                                if (key.matches(Regex("[a-f0-9]{20}"))) add(DirectPerson(key, item.optString("nickname")))
                            }
                        },
                        incoming = parseRequests(incoming, "incoming"),
                        outgoing = parseRequests(outgoing, "outgoing"),
                        recent = parseRequests(recent, "incoming"),
                        rooms = buildList {
                            for (i in 0 until (conversations?.length() ?: 0)) {
                                val room = conversations?.optJSONObject(i)?.let(ChatRoom::fromJson)
                                if (room != null) add(room)
                            }
                        },
                    )
                }
            } catch (e: Exception) {
                // After an identity change the state has already been replaced by a fresh
                // DirectUiState, so this error is not written.
                if (epoch == identityEpoch) {
                    val msg = e.message ?: "تعذر تحميل المحادثات"
                    mutableDirect.update { it.copy(loading = false, message = msg) }
                }
            }
        }
    }

    /**
     * Creates a shareable private room and opens it. A response without roomInfo becomes an error
     * message through directAction.
     */
    fun createDirect() = directAction {
        val data = client.createDirect()
        val room = data.optJSONObject("roomInfo")?.let(ChatRoom::fromJson) ?: throw IOException("DIRECT_ROOM_MISSING")
        mutableDirect.update { it.copy(inviteUrl = data.optString("inviteUrl"), message = "تم إنشاء محادثة خاصة. يمكنك مشاركة الرابط مع أي شخص.") }
        // The room list is reloaded first, so the new room is already listed when it is selected.
        refreshRooms()
        selectRoom(room.slug)
    }

    /**
     * Only sends the request; no room exists until the other side accepts, which arrives later as
     * a direct-request-updated event.
     */
    fun requestDirect(siteKey: String) = directAction {
        client.requestDirect(siteKey)
        mutableDirect.update { it.copy(message = "تم إرسال الطلب. لن تبدأ المحادثة إلا بعد الموافقة.") }
    }

    /**
     * Accepts or rejects a pending request. When the response carries a room, that room is loaded
     * and opened at once.
     */
    fun decideDirect(id: String, accept: Boolean) = directAction {
        val data = client.decideDirect(id, accept)
        val room = data.optJSONObject("room")
        if (room != null) {
            refreshRooms()
            selectRoom(ChatRoom.fromJson(room).slug)
        }
        mutableDirect.update { it.copy(message = if (accept) "تم قبول طلب المحادثة" else "تم رفض الطلب") }
    }

    /**
     * Asks the server for a new invite link for an existing direct room; the result message tells
     * the user that the earlier link no longer works.
     */
    fun shareDirectRoom(slug: String) {
        directAction {
            // The new link is stored in inviteUrl for the UI to share; clearDirectLink removes it
            // again.
            val invite = client.refreshDirectInvite(slug)
            mutableDirect.update {
                it.copy(
                    inviteUrl = invite.optString("inviteUrl"),
                    message = "تم إنشاء رابط جديد؛ الرابط السابق لم يعد صالحًا.",
                )
            }
        }
    }

    /**
     * A one-shot flag: the UI opens the direct panel and then calls consumeDirectPanelRequest.
     */
    fun requestDirectPanel() {
        mutableDirect.update { it.copy(openPanelRequested = true) }
    }

    fun consumeDirectPanelRequest() {
        mutableDirect.update { it.copy(openPanelRequested = false) }
    }

    /**
     * Clears only the shown invite link; the link itself stays valid on the server.
     */
    fun clearDirectLink() {
        mutableDirect.update { it.copy(inviteUrl = null) }
    }

    // Runs the action while the direct state is marked busy, then reloads the direct data.
    private fun directAction(action: suspend () -> Unit) {
        // One direct action at a time: calls while busy are ignored, and the previous message is
        // cleared when the action starts.
        if (mutableDirect.value.busy) return
        viewModelScope.launch {
            mutableDirect.update { it.copy(busy = true, message = null) }
            try {
                action()
            } catch (error: Exception) {
                mutableDirect.update { it.copy(message = error.message ?: "تعذر بدء المحادثة") }
            } finally {
                // busy must be false before refreshDirect runs, or refreshDirect would return
                // early; it runs after both success and failure.
                mutableDirect.update { it.copy(busy = false) }
                refreshDirect()
            }
        }
    }

    /**
     * A failed catalog load fails the whole load. The account lookup is optional and becomes null
     * on failure, so the plans can be shown without account data.
     */
    fun loadCheckout() {
        if (mutableCheckout.value.loading || mutableCheckout.value.busy) return
        viewModelScope.launch {
            mutableCheckout.update { it.copy(loading = true, error = null) }
            try {
                val catalog = client.subscriptionCatalog()
                val account = runCatching { client.subscriptionAccount() }.getOrNull()
                mutableCheckout.update { it.copy(loading = false, catalog = catalog, account = account) }
            } catch (error: Exception) {
                mutableCheckout.update { it.copy(loading = false, error = error.message ?: "تعذر تحميل الاشتراكات") }
            }
        }
    }

    /**
     * Validates the form through SubscriptionRules against the loaded catalog, then records the
     * payment claim using the catalog's payment method.
     */
    fun submitCheckout(
        email: String,
        plan: String,
        period: String,
        transactionReference: String,
        paid: Boolean,
    ) {
        val snapshot = mutableCheckout.value
        if (snapshot.busy) return
        // Nothing reaches the server unless this check passes; a failure only sets the error text.
        if (!SubscriptionRules.canSubmit(
                snapshot.catalog,
                plan,
                period,
                email,
                transactionReference,
                paid,
            )
        ) {
            mutableCheckout.update { it.copy(error = "راجع الخطة والبريد والمبلغ وتأكيد الدفع") }
            return
        }
        val catalog = snapshot.catalog
        // Without a loaded catalog method there is nothing to submit, and this returns without
        // setting an error.
        val selectedMethod = catalog?.method ?: return
        viewModelScope.launch {
            mutableCheckout.update { it.copy(busy = true, error = null) }
            try {
                val claim = client.submitSubscriptionClaim(email, plan, period, selectedMethod.id, transactionReference)
                // Success shows the receipt, keeps the email in the form SubscriptionRules
                // normalizes it to (empty when it gives null), and clears any earlier status
                // lookup.
                mutableCheckout.update {
                    it.copy(
                        busy = false,
                        receipt = claim,
                        submittedEmail = SubscriptionRules.email(email).orEmpty(),
                        claimLookup = null,
                    )
                }
            } catch (error: Exception) {
                mutableCheckout.update {
                    it.copy(busy = false, error = error.message ?: "تعذر تسجيل طلب الدفع")
                }
            }
        }
    }

    /**
     * Looks up an earlier claim by email and reference; it shares the busy flag with
     * submitCheckout, so the two cannot overlap.
     */
    fun checkCheckoutStatus(email: String, reference: String) {
        if (mutableCheckout.value.busy) return
        viewModelScope.launch {
            mutableCheckout.update { it.copy(busy = true, error = null) }
            try {
                val claim = client.subscriptionClaimStatus(email, reference)
                mutableCheckout.update { it.copy(busy = false, claimLookup = claim) }
            } catch (error: Exception) {
                mutableCheckout.update { it.copy(busy = false, error = error.message ?: "تعذر الاستعلام عن الطلب") }
            }
        }
    }

    fun clearCheckoutError() {
        mutableCheckout.update { it.copy(error = null) }
    }

    /**
     * Resets only the receipt, lookup and error, so the catalog and account are kept for the next
     * checkout.
     */
    fun startNewCheckout() {
        if (mutableCheckout.value.busy) return
        mutableCheckout.update {
            it.copy(
                receipt = null,
                submittedEmail = "",
                claimLookup = null,
                error = null,
            )
        }
    }

    /**
     * Called when the socket drops. It keeps an active call in place, marks media as interrupted
     * and starts a grace timer. A second drop for the same room while the timer runs changes
     * nothing.
     */
    internal fun preserveCallDuringSignalingDrop() {
        val current = media.state.value
        val room = current.room
        // With no active call there is nothing to keep, so no timer is started.
        if (!current.active || room == null) return
        if (mediaRecoveryRoom == room && mediaGraceJob?.isActive == true) return
        mediaRecoveryRoom = room
        // Tells the call layer that signaling is interrupted while its media keeps running.
        media.signalInterrupted()
        mediaGraceJob?.cancel()
        // Ends the call if signaling has not recovered within 30 seconds.
        mediaGraceJob = viewModelScope.launch {
            // The timer ends the call only if recovery has not taken place (mediaRecoveryRoom
            // still names the room) and the call is still in that room.
            delay(CallRecoveryPolicy.SIGNALING_GRACE_MS)
            if (mediaRecoveryRoom == room && media.state.value.room == room) {
                leaveCall()
                notifyError("انقطع الاتصال لمدة 30 ثانية، وتم إيقاف المكالمة لحماية الخصوصية")
            }
        }
    }

    /**
     * Runs when a "joined" reply arrives. If that room's call was kept through a drop, the grace
     * timer is cancelled and call-join is sent again with the current media settings.
     */
    private fun restoreMediaAfterRoomRejoin(room: String) {
        // Recovery needs all of: this exact room under recovery, a call still active and the
        // socket connected; otherwise the grace timer keeps running.
        if (mediaRecoveryRoom != room || !media.state.value.active || !mutableState.value.connected) return
        val current = media.state.value
        mediaRecoveryRoom = null
        mediaGraceJob?.cancel()
        mediaGraceJob = null
        // Prepares the call layer for the new socket before the join is sent, so the server's
        // answer meets a ready call.
        media.prepareForSocketRecovery()
        // The join mirrors the current settings. For example, camera off with screen sharing on
        // still sends hasVideo true, and a listen-only call rejoins as listen-only.
        val payload = JSONObject()
            .put("type", "call-join")
            .put("room", room)
            .put("listenOnly", current.listeningOnly)
            .put("hasVideo", current.cameraEnabled || current.screenSharing)
            .put("screenSharing", current.screenSharing)
            .put("micEnabled", current.micEnabled)
        // If the join cannot be sent the call is ended at once rather than left waiting for the
        // timer.
        val sent = client.sendJson(payload)
        if (!sent) {
            leaveCall()
            notifyError("تعذرت استعادة المكالمة، حاول الانضمام مرة أخرى")
        }
    }

    /**
     * Fetch errors go to the shared error text; the current list is kept.
     */
    fun refreshSavedAccounts() {
        viewModelScope.launch {
            runCatching {
                client.savedAccounts()
            }.onSuccess { accounts ->
                mutableState.update {
                    it.copy(
                        savedAccounts = accounts,
                    )
                }
            }.onFailure { error ->
                notifyError(error.message ?: "تعذر تحميل الحسابات المحفوظة")
            }
        }
    }

    // تبديل لحساب محفوظ مختلف: ألغِ تسجيل الجهاز على الحساب نفسه
    // الأؤلى، ثم غيّر الجلسة وأعد جلب الهوية وإعادة الدخول للمحادثة العامة.
    fun switchSavedAccount(slot: String) {
        // One identity operation at a time, shared through the busy flag with add, remove and
        // logout.
        if (mutableState.value.busy) return
        viewModelScope.launch {
            mutableState.update { it.copy(busy = true, error = null) }
            // Push unregistration failures are ignored so they cannot block the switch.
            runCatching {
                ChatPushTransport.unregister(client, getApplication())
            }
            runCatching {
                client.switchSavedAccount(slot)
            }.onSuccess { nickname ->
                resetIdentityUi()
                // The account details decide the next step: an unverified email goes to the
                // verification screen, anything else starts the chat with the nickname returned by
                // the switch.
                val info = client.accountInfo()
                if (info != null && !info.optBoolean("emailVerified")) {
                    val needEmail = info.optString("email")
                    mutableState.update { it.copy(loading = false, verificationEmail = needEmail.ifBlank { null }) }
                } else {
                    startChat(nickname)
                }
                refreshSavedAccounts()
            }.onFailure { error ->
                notifyError(error.message ?: "انتهت جلسة هذا الحساب، سجل الدخول من جديد")
            }
            // Runs after both success and failure, so loading and busy never stay set.
            mutableState.update { it.copy(loading = false, busy = false) }
        }
    }

    // إضافة حساب إضافي: احفظ الحساب النشط الحالي، ألغِ تسجيل الجهاز عليه،
    // ثم ابدأ إدخال حساب جديد.
    fun addAnotherAccount() {
        // Refused while another identity operation runs or an add flow is already open.
        if (mutableState.value.busy || mutableState.value.addingAccount) return
        viewModelScope.launch {
            // Read before resetIdentityUi replaces the state; otherwise the active slot would be
            // lost.
            accountBeforeAddSlot = mutableState.value.savedAccounts
                .firstOrNull { it.active }?.slot
            runCatching {
                ChatPushTransport.unregister(client, getApplication())
            }
            // The current identity is torn down before the add flow opens, so the new login starts
            // from a clean, disconnected state.
            resetIdentityUi()
            mutableState.update { it.copy(loading = false, historyLoading = false, addingAccount = true) }
            refreshSavedAccounts()
        }
    }

    /**
     * Leaves the add flow by switching back to the previous slot or, when none was recorded,
     * restoring the stored nickname.
     */
    fun cancelAddAccount() {
        if (!mutableState.value.addingAccount) return
        viewModelScope.launch {
            mutableState.update { it.copy(busy = true) }
            // Go back to the account that was active before the add flow started,
            // or to the stored nickname when there was none.
            val restoredSlot = accountBeforeAddSlot
            // A failed switch or restore gives null, which selects the branch below without
            // starting the chat.
            val restored = runCatching {
                if (restoredSlot != null) {
                    client.switchSavedAccount(restoredSlot)
                } else {
                    client.restoreNickname()
                }
            }.getOrNull()
            val account = client.accountInfo()
            // The chat restarts only with a restored name and an account that is missing (guest)
            // or verified. Otherwise the verification email is shown, if any, and the add flow
            // closes.
            if (restored != null && (account == null || account.optBoolean("emailVerified"))) {
                resetIdentityUi()
                startChat(restored)
            } else {
                mutableState.update {
                    it.copy(
                        verificationEmail = account?.optString("email")?.takeIf(String::isNotBlank),
                        addingAccount = false,
                        accountRegisterAfterEmail = false,
                    )
                }
            }
            // Cleared on every path, so a later add flow records its own starting slot.
            accountBeforeAddSlot = null
            mutableState.update { it.copy(busy = false) }
            refreshSavedAccounts()
        }
    }

    /**
     * Removes a slot stored on this device; the client reports whether that slot was the current
     * session.
     */
    fun removeSavedAccount(slot: String) {
        if (mutableState.value.busy) return
        viewModelScope.launch {
            mutableState.update { it.copy(busy = true) }
            runCatching {
                // Push is unregistered only when the active account is removed; other slots have
                // no registration on this device.
                val removingActive = mutableState.value.savedAccounts.any { it.slot == slot && it.active }
                if (removingActive) {
                    // Push registration failures must not block the removal.
                    runCatching {
                        ChatPushTransport.unregister(client, getApplication<Application>())
                    }
                }
                // The Boolean result, whether the active session was removed, decides below
                // whether the identity is torn down.
                client.removeSavedAccount(slot)
            }.onSuccess { currentRemoved ->
                if (currentRemoved) {
                    // Removing the active account logs the device out; removing another slot only
                    // reloads the list.
                    resetIdentityUi()
                    mutableState.update { it.copy(loggedIn = false, addingAccount = false) }
                }
                refreshSavedAccounts()
            }.onFailure { error ->
                notifyError(error.message ?: "تعذر إزالة الحساب")
            }
            mutableState.update { it.copy(busy = false) }
        }
    }

    /**
     * Logs out every saved account on the device; busy stops a second request while the first
     * runs.
     */
    fun logoutAllAccounts() {
        if (mutableState.value.busy) {
            return
        }
        viewModelScope.launch {
            mutableState.update { it.copy(busy = true) }
            runCatching {
                // A failed push unregistration does not stop the logout.
                runCatching { ChatPushTransport.unregister(client, getApplication<Application>()) }
                // Push is unregistered before the client call, so the device stops receiving
                // pushes even when logout fails.
                client.logoutAllAccounts()
            }.onSuccess {
                resetIdentityUi()
                // Replaces the whole state, so the saved accounts kept by resetIdentityUi are
                // dropped as well; only the guest suggestion is fetched again.
                mutableState.value = ChatUiState(loading = false)
                refreshGuestSuggestion()
            }.onFailure { e ->
                notifyError(
                    e.message
                        ?: "\u062a\u0639\u0630\u0631 \u062a\u0633\u062c\u064a\u0644 \u062e\u0631\u0648\u062c \u062c\u0645\u064a\u0639 \u0627\u0644\u062d\u0633\u0627\u0628\u0627\u062a"
                )
            }
            mutableState.update { it.copy(busy = false) }
        }
    }

    /**
     * Ends everything tied to the current identity. The call and audio stop while the socket is
     * still open, so call-leave can still be sent; reconnects are then blocked and the socket is
     * closed.
     */
    private fun resetIdentityUi() {
        leaveCall()
        stopAudio()
        BackgroundMessagingService.stop(getApplication<Application>())
        // Set before the socket closes, so neither connect nor a pending reconnect job can reopen
        // it for the old identity.
        shuttingDown = true
        reconnectJob?.cancel()
        mediaGraceJob?.cancel()
        client.closeSocket()
        // Room drafts are per identity and are wiped so the next account does not see them.
        RoomDraftStore(getApplication<Application>()).clearAll()
        pendingRoom = null
        pendingInvite = null
        peopleSearchJob?.cancel()
        peopleSearchQuery = ""
        // Bumping both counters makes every in-flight response and socket callback from the
        // previous identity look stale and get dropped.
        identityEpoch += 1L
        searchSequence++
        mutableDirect.value = DirectUiState()
        mutablePersonal.value = PersonalHubState()
        mutableExplore.value = RoomExploreState()
        mutableCheckout.value = SubscriptionUiState()
        // Saved accounts and the proposed guest name survive the reset.
        val saved: List<DeviceAccount> = mutableState.value.savedAccounts
        val proposed = mutableState.value.suggestedGuestName
        // The state is rebuilt from defaults, keeping only the device-level data: saved accounts,
        // the guest suggestion and the notification setting.
        mutableState.value = ChatUiState(
            loading = false,
            savedAccounts = saved,
            suggestedGuestName = proposed,
            notificationsEnabled = notifier.enabled,
        )
    }

    /**
     * The suggestion is optional, so failures are ignored silently.
     */
    private fun refreshGuestSuggestion() {
        viewModelScope.launch {
            runCatching { client.suggestedGuestName() }
                .onSuccess { name -> mutableState.update { it.copy(suggestedGuestName = name) } }
        }
    }

    /**
     * The activity context is passed through because the sign-in flow needs an Activity, not the
     * Application.
     */
    fun signInWithGoogle(activityContext: Context) {
        authenticate { client.signInWithGoogle(activityContext) }
    }

    fun refreshGoogleSignIn() {
        viewModelScope.launch {
            // Any failure, or a missing "enabled" field, gives false, so the button is hidden
            // unless the server enables it.
            googleAvailable.value = runCatching {
                client.googleConfiguration().optBoolean("enabled", false)
            }.getOrDefault(false)
        }
    }

    /**
     * Guest sign-in needs at least two characters after trimming; for example " a " trims to "a"
     * and is rejected.
     */
    fun guest(name: String) {
        if (name.trim().length < 2) {
            notifyError("\u0627\u0643\u062a\u0628 \u0627\u0633\u0645\u064b\u0627 \u0645\u0646 \u062d\u0631\u0641\u064a\u0646 \u0639\u0644\u0649 \u0627\u0644\u0623\u0642\u0644")
            return
        }
        authenticate { client.guest(name) }
    }

    /**
     * Only a rough local check: an '@' in the email and a non-blank password. The server does the
     * real check.
     */
    fun member(email: String, password: String) {
        if (email.contains('@') && password.isNotBlank()) {
            authenticate { client.password(email, password) }
            return
        }
        notifyError("\u0627\u0643\u062a\u0628 \u0627\u0644\u0628\u0631\u064a\u062f \u0627\u0644\u0625\u0644\u0643\u062a\u0631\u0648\u0646\u064a \u0648\u0643\u0644\u0645\u0629 \u0627\u0644\u0645\u0631\u0648\u0631")
    }

    fun register(email: String, nickname: String, password: String) {
        // The nickname is measured after trimming and the password is not; " ab " passes as "ab",
        // while a 7-character password fails.
        if (!email.contains("@") || nickname.trim().length < 2 || password.length < 8) {
            notifyError("أدخل اسمًا وبريدًا صحيحًا وكلمة مرور من 8 أحرف على الأقل")
            return
        }
        // Registration does not go through authenticate because the server result decides between
        // an instant start and email verification.
        viewModelScope.launch {
            mutableState.update { it.copy(busy = true, error = null) }
            runCatching { client.register(email, nickname, password) }
                .onSuccess { verified ->
                    // true: the account can be used right away; false: the e-mail must be verified first.
                    if (verified) {
                        startChat(nickname.trim())
                    } else {
                        mutableState.update { it.copy(verificationEmail = email.trim(), otpEmail = null) }
                    }
                }
                .onFailure { notifyError(it.message ?: "تعذّر إنشاء الحساب") }
            // connecting and busy are cleared on every outcome.
            mutableState.update { it.copy(connecting = false, busy = false) }
        }
    }

    /**
     * The code must be exactly six ASCII digits; Regex.matches checks the whole string, so
     * "1234567" and "12 345" both fail.
     */
    fun verifyEmail(email: String, code: String) {
        if (!Regex("[0-9]{6}").matches(code)) {
            notifyError("اكتب كود التحقق المكون من 6 أرقام")
            return
        }
        authenticate { client.verifyEmail(email, code) }
    }

    /**
     * Success is reported through notifyError, which carries informational messages as well as
     * errors.
     */
    fun resendVerification() {
        viewModelScope.launch {
            runCatching { client.resendVerification() }
                .onSuccess { notifyError("تم طلب إرسال كود تحقق جديد إلى بريدك") }
                .onFailure { notifyError(it.message ?: "تعذّر إرسال الكود") }
        }
    }

    /**
     * Only checks for an '@'. On success the email is stored in otpEmail and verificationEmail is
     * cleared, which switches the UI to code entry.
     */
    fun requestOtp(email: String) {
        if (!email.contains("@")) {
            notifyError("اكتب بريدًا إلكترونيًا صحيحًا")
            return
        }
        viewModelScope.launch {
            mutableState.update { it.copy(busy = true, error = null) }
            runCatching { client.requestOtp(email) }
                .onSuccess {
                    // Each success shows one code screen only, so the two email fields are never
                    // set together here.
                    mutableState.update { state -> state.copy(verificationEmail = null, otpEmail = email.trim()) }
                }
                .onFailure { notifyError(it.message ?: "تعذّر إرسال كود الدخول") }
            mutableState.update { it.copy(busy = false) }
        }
    }

    fun loginOtp(email: String, code: String) {
        if (!Regex("[0-9]{6}").matches(code)) {
            notifyError("اكتب كود الدخول المكون من 6 أرقام")
            return
        }
        authenticate { client.loginOtp(email, code) }
    }

    /**
     * Clearing both emails returns the UI from the verification or code screen to the login form.
     */
    fun returnToLogin() {
        mutableState.update { it.copy(verificationEmail = null, otpEmail = null) }
    }

    /**
     * Shared path for every login method. action returns the username; the account's verification
     * state then decides between the verification screen and startChat.
     */
    private fun authenticate(action: suspend () -> String) {
        viewModelScope.launch {
            mutableState.update { it.copy(busy = true, error = null) }
            // Any exception thrown by the login call ends up in the failure branch, so a failed
            // login never reaches startChat.
            val outcome = runCatching { action() }
            outcome.onSuccess { username ->
                // An unverified account goes to email verification before the chat starts.
                val account = client.accountInfo()
                // An unverified account never reaches startChat, so it is not marked logged in and
                // no socket is opened.
                if (account != null && !account.optBoolean("emailVerified")) {
                    mutableState.update { it.copy(verificationEmail = account.optString("email").ifBlank { null }, verificationNotice = null) }
                } else {
                    startChat(username)
                }
            }.onFailure { error -> notifyError(error.message ?: "تعذّر تسجيل الدخول") }
            // loading and busy are cleared after both outcomes.
            mutableState.update { it.copy(loading = false, busy = false) }
        }
    }

    /**
     * Starts the background messaging service only while the app is in the foreground, logged in,
     * with notifications on and the service not yet running.
     */
    private fun maintainBackgroundMessaging() {
        if (!foreground || !mutableState.value.loggedIn || !notifier.enabled ||
            BackgroundMessagingService.running
        ) return
        runCatching {
            // Lets the service turn notifications off through setNotificationsAllowed, which keeps
            // the stored setting and the UI in step with it.
            BackgroundMessagingService.onDisable =
                { setNotificationsAllowed(false) }
            BackgroundMessagingService.start(getApplication<Application>())
        }.onFailure {
            mutableState.update { current ->
                current.copy(error = "تعذّر إبقاء اتصال الرسائل نشطًا في الخلفية")
            }
        }
    }

    /**
     * Marks the session logged in before connecting, because connect returns early when loggedIn
     * is false. The socket connects before the pending room is selected; if it is not connected
     * yet, handleOnlineChange joins currentRoom once it is.
     */
    private suspend fun startChat(name: String) {
        // A finished login ends any add-account flow, so the remembered slot is no longer needed.
        accountBeforeAddSlot = null
        // Allows connect and scheduled reconnects again after a reset blocked them.
        shuttingDown = false
        val account = client.accountInfo()
        mutableState.update {
            it.copy(
                loading = false, loggedIn = true, nickname = name, account = account,
                addingAccount = false, verificationEmail = null, verificationNotice = null, error = null
            )
        }
        // Reloaded so the account that just became active is marked active in the list.
        refreshSavedAccounts()
        try {
            // Fire-and-forget: the first explore page loads in its own coroutine.
            searchRooms()
            connect()
            // Background messaging only runs while notifications are enabled.
            if (notifier.enabled) {
                maintainBackgroundMessaging()
                viewModelScope.launch { registerBackgroundPush() }
            }
            // A deep link that arrived before login is opened now and then forgotten.
            pendingRoom?.let { selectRoom(it) }; pendingRoom = null
            // Auto-join a room reached via its private invite link.
            pendingInvite?.let { token ->
                pendingInvite = null
                // The invite is redeemed once, and the token is cleared first so a failure does
                // not retry it on the next login.
                runCatching { client.joinDirectInvite(token) }
                    .onSuccess { room -> refreshRooms(); selectRoom(room.slug) }
                    .onFailure { error -> notifyError(error.message ?: "رابط المحادثة غير صالح") }
            }
        } catch (error: Exception) {
            // The socket is still opened after an exception in the steps above, so the session
            // stays usable.
            notifyError(error.message ?: "تعذّر تحميل الغرف")
            // Still connect after a failed load.
            connect()
        }
    }

    // ── Deep links ─────────

    /** Navigates to a room from an app link; queued until logged in if needed. */
    fun openDeepLink(slug: String?) {
        // Slugs must be 1 to 80 characters of lowercase letters, digits or hyphens; others are
        // ignored. Logged in, the room opens now; otherwise startChat opens it after login.
        if (slug != null && slug.matches(Regex("[a-z0-9-]{1,80}"))) {
            pendingRoom = slug
            if (mutableState.value.loggedIn) { selectRoom(slug); pendingRoom = null }
            return
        }
    }

    /**
     * Tokens must be 32 URL-safe characters. The token is stored first, so a user who is not yet
     * logged in has it redeemed by startChat.
     */
    fun openInvite(token: String?) {
        if (token == null || !token.matches(Regex("[A-Za-z0-9_-]{32}"))) return
        // Cleared inside the coroutine before redeeming, so it is used at most once.
        pendingInvite = token
        if (!mutableState.value.loggedIn) return
        viewModelScope.launch {
            pendingInvite = null
            runCatching { client.joinDirectInvite(token) }
                .onSuccess { room -> refreshRooms(); selectRoom(room.slug) }
                .onFailure { notifyError(it.message ?: "\u0631\u0627\u0628\u0637 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d") }
        }
    }

    /**
     * Reloads the room list and, when a room is open, its history. Either failure goes to the
     * shared error text.
     */
    fun refresh() {
        viewModelScope.launch {
            runCatching {
                refreshRooms()
                val room = mutableState.value.currentRoom
                val messages = if (room.isBlank()) emptyList() else client.messages(room)
                // The history is applied only if the same room is still open when it arrives;
                // otherwise it is dropped.
                if (room.isNotBlank() && mutableState.value.currentRoom == room) {
                    mutableState.update { it.copy(messages = messages) }
                    loadImagePreviews(messages)
                }
            }.onFailure { notifyError(it.message ?: "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u062a\u062d\u062f\u064a\u062b") }
        }
    }
    /**
     * Replaces the room list with the server's list and caps it at 30 entries. The open room stays
     * first even when the server list does not include it.
     */
    private suspend fun refreshRooms() {
        val generation = identityEpoch
        val fetchedRooms = client.rooms()
        // A list fetched for an earlier identity is dropped.
        if (generation != identityEpoch) return
        // Keep the currently selected room at the front, merge in the fetched rooms,
        // drop duplicate slugs and cap the list at 30 entries.
        mutableState.update { current ->
            val selectedRoom = current.rooms.filter { it.slug == current.currentRoom }
            // For example, with room "a" open and 40 fetched rooms that include "a", the result is
            // "a" followed by the next 29 distinct fetched rooms.
            current.copy(rooms = (selectedRoom + fetchedRooms).distinctBy { it.slug }.take(30))
        }
    }

    /**
     * Opens the socket for the current identity. Callbacks from this connection carry the epoch
     * current now, so after a reset they are ignored in handleConnectData and handleOnlineChange.
     */
    private fun connect() {
        if (shuttingDown || !mutableState.value.loggedIn) return
        val epoch = identityEpoch
        // Socket callbacks are moved into viewModelScope, so state changes happen on the view
        // model's own dispatcher.
        client.connect(
            onEvent = { data -> viewModelScope.launch { handleConnectData(epoch, data) } },
            onConnection = { connected -> viewModelScope.launch { handleOnlineChange(epoch, connected) } },
        )
    }

    private fun scheduleReconnect() {
        // Only one reconnect can be pending; further drops during the wait do not add another.
        if (reconnectJob?.isActive == true) return
        reconnectJob = viewModelScope.launch {
            // The attempt number is read before it is incremented, so the first retry uses attempt
            // 0 for its delay.
            val attempt = reconnectAttempt++
            delay(reconnectDelayMs(attempt))
            // Checked again after the wait, so a logout, a reset or a connection made in the
            // meantime cancels the reconnect.
            if (mutableState.value.loggedIn && !mutableState.value.connected && !shuttingDown) connect()
        }
    }

    /**
     * A manual retry skips the pending back-off and resets the attempt counter; it does nothing
     * while connected, logged out or shutting down.
     */
    fun retryConnection() {
        if (shuttingDown || !mutableState.value.loggedIn || mutableState.value.connected) return
        reconnectJob?.cancel()
        reconnectAttempt = 0
        connect()
    }

    /**
     * Opens a room, resetting all room-scoped state. force reloads the same room without stopping
     * playback or the call; an invalid slug is ignored.
     */
    fun selectRoom(slug: String, force: Boolean = false) {
        if (!slug.matches(Regex("[a-z0-9-]{1,80}"))) return
        val previous = mutableState.value.currentRoom
        // Selecting the open room again does nothing unless force is set.
        if (previous == slug && !force) return
        // Playback and the call belong to the room being left, so they stop only when the room
        // really changes.
        if (previous != slug) {
            stopAudio()
            leaveCall()
        }

        // The server is told to remove this client from the previous room only while connected.
        if (previous != slug && previous.isNotBlank() && mutableState.value.connected) {
            client.send("leave", previous)
        }

        // Everything tied to the previous room is cleared before the new history arrives, so
        // nothing from it shows in the new room.
        mutableState.update {
            it.copy(
                historyLoading = true,
                currentRoom = slug,
                messages = emptyList(),
                members = emptyList(),
                typingUsers = emptyList(),
                composerText = "",
                pendingLinkCandidate = null,
                imagePreviews = emptyMap(),
                replyTo = null,
                participantMediaStates = emptyMap(),
                latestCallInvitation = null,
            )
        }
        // Offline, no join is sent here; handleOnlineChange joins currentRoom once the socket
        // connects.
        if (mutableState.value.connected) client.send("join", slug)

        // Room details and history load in one coroutine, one after the other; each result is kept
        // only if this room is still open.
        viewModelScope.launch {
            val knownRoom = mutableState.value.rooms.any { it.slug == slug }
            // A room reached by link may not be in the list yet. Its details are fetched, put
            // first and the list capped at 30.
            if (!knownRoom) {
                runCatching { client.room(slug) }.onSuccess { room ->
                    if (mutableState.value.currentRoom == slug) {
                        mutableState.update {
                            it.copy(
                                rooms = (listOf(room) + it.rooms)
                                    .distinctBy(ChatRoom::slug)
                                    .take(30),
                            )
                        }
                    }
                }
            }

            // History comes over HTTP as well, even though the "joined" event later replaces it
            // with the server's snapshot.
            runCatching { client.messages(slug) }
                .onSuccess { loaded ->
                    if (mutableState.value.currentRoom != slug) return@onSuccess
                    mutableState.update { it.copy(messages = loaded, historyLoading = false) }
                    loadImagePreviews(loaded)
                }
                .onFailure {
                    if (mutableState.value.currentRoom != slug) return@onFailure
                    mutableState.update { state -> state.copy(historyLoading = false) }
                    notifyError(it.message ?: "تعذّر قراءة الرسائل")
                }
        }
    }

    /**
     * Returns true only when the socket accepted the payload. The message is not added to the list
     * here; it appears when the server's "message" event arrives.
     */
    fun sendMessage(text: String): Boolean {
        val room = mutableState.value.currentRoom
        if (room.isBlank() || text.isBlank()) return false
        // Offline sending fails at once, with a message, instead of queuing.
        if (!mutableState.value.connected) {
            notifyError("الاتصال غير متاح حاليًا")
            return false
        }
        val replyTo = mutableState.value.replyTo
        val payload = JSONObject()
            .put("type", "message")
            .put("room", room)
            .put("text", text.trim())
        // A reply target from another room is not attached, so replies never cross rooms.
        if (replyTo != null && replyTo.room == room) payload.put("replyTo", replyTo.id)
        return if (client.sendJson(payload)) {
            // The reply target is cleared only after a successful send, so a failed send keeps it
            // for a retry.
            mutableState.update { it.copy(replyTo = null) }
            true
        } else {
            notifyError("تعذّر إرسال الرسالة")
            false
        }
    }

    /**
     * null clears the reply target; a message from another room also results in null.
     */
    fun replyTo(message: ChatMessage?) {
        mutableState.update {
            it.copy(replyTo = message?.takeIf { item -> item.room == it.currentRoom })
        }
    }

    /**
     * The server's answer replaces the message's reaction counts and this user's own reaction, so
     * the UI always shows the server's totals.
     */
    fun reactTo(message: ChatMessage, emoji: String) {
        // Emoji outside the allowed set never reach the server.
        if (emoji !in allowedReactions) return
        val room = mutableState.value.currentRoom
        // Reacting only works on messages from the room that is open.
        if (message.room != room) return
        viewModelScope.launch {
            runCatching { client.react(message.room, message.id, emoji) }
                .onSuccess { result ->
                    val mine = result.optString("myReaction").takeIf(String::isNotBlank)
                    // Zero or negative counts are dropped. For example, a thumbs-up of 2 and a
                    // heart of 0 leave only the thumbs-up entry.
                    val counts = result.optJSONObject("reactions")?.let { data ->
                        data.keys().asSequence().mapNotNull { key ->
                            val value = data.optInt(key)
                            if (value > 0) key to value else null
                        }.toMap()
                    }.orEmpty()
                    mutableState.update { state ->
                        state.copy(
                            messages = state.messages.map {
                                if (it.id == message.id) {
                                    it.copy(reactions = counts, myReaction = mine)
                                } else {
                                    it
                                }
                            },
                        )
                    }
                }
                .onFailure { notifyError(it.message ?: "تعذّر التفاعل") }
        }
    }

    // Only messages of the current user in the open room can be deleted.
    fun deleteOwnMessage(message: ChatMessage) {
        // Messages from another room, or not sent by this user, are ignored without a message.
        if (message.room != mutableState.value.currentRoom || !message.mine) return
        viewModelScope.launch {
            val result = runCatching {
                client.deleteOwnMessage(message.room, message.id)
            }
            // The message is removed locally only after the server confirms the delete; on failure
            // it stays and the error is shown.
            if (result.isSuccess) {
                mutableState.update { current ->
                    current.copy(messages = current.messages.filterNot { item -> item.id == message.id })
                }
            }
            result.exceptionOrNull()?.let { error ->
                notifyError(error.message ?: "انتهت مهلة حذف الرسالة")
            }
        }
    }

    /**
     * Profile editing is for registered accounts only. The server's stored nickname decides
     * whether the socket must reconnect.
     */
    fun updateProfile(
        nickname: String,
        bio: String,
        gender: String,
        allowsPrivate: Boolean
    ) {
        if (mutableState.value.account == null) {
            notifyError("الملف الشخصي متاح للحساب المسجل فقط")
            return
        }
        // Nickname 2 to 40 characters after trimming, bio at most 480 characters untrimmed, and
        // gender one of three fixed values.
        if (nickname.trim().length !in 2..40 || bio.length > 480 || gender !in listOf("male", "female", "unspecified")) {
            notifyError("تحقق من الاسم والنبذة والبيانات")
            return
        }

        viewModelScope.launch {
            // Uses isLoading, separate from the busy flag of the login flows, so a profile save
            // does not block account actions.
            mutableState.update { current -> current.copy(isLoading = true) }
            val result = runCatching {
                client.updateProfile(nickname, bio, gender, allowsPrivate)
            }
            if (result.isSuccess) {
                val profile = result.getOrThrow()
                // Compared with the nickname the server returned, not the one typed, because the
                // server may change it.
                val nicknameChanged = mutableState.value.nickname != profile.optString("nickname")
                mutableState.update { current ->
                    current.copy(nickname = profile.optString("nickname"), account = profile)
                }
                // A new nickname needs a fresh connection.
                if (nicknameChanged) connect()
            }
            result.exceptionOrNull()?.let { error ->
                notifyError(error.message ?: "تعذّر حفظ الملف الشخصي")
            }
            // Cleared after both outcomes.
            mutableState.update { current -> current.copy(isLoading = false) }
        }
    }

    /**
     * Checks only that the current password is not blank and the new one is at least 8 characters;
     * the server checks the rest.
     */
    fun changePassword(current: String, next: String) {
        if (current.isBlank() || next.length < 8) {
            notifyError("اكتب كلمة المرور الحالية والجديدة (8 أحرف على الأقل)")
            return
        }

        viewModelScope.launch {
            mutableState.update { state -> state.copy(isLoading = true) }
            val result = runCatching {
                client.changePassword(current, next)
            }
            // The success confirmation goes through notifyError, which also carries informational
            // messages.
            if (result.isSuccess) {
                notifyError("تم تغيير كلمة المرور بنجاح")
            }
            result.exceptionOrNull()?.let { error ->
                notifyError(error.message ?: "تعذّر تغيير كلمة المرور")
            }
            mutableState.update { state -> state.copy(isLoading = false) }
        }
    }

    /**
     * Registered accounts only. The title must be 3 to 64 characters after trimming and the
     * description at most 240. kind, joinPolicy and password are passed on without local checks.
     */
    fun createRoom(title: String, description: String, kind: String, joinPolicy: String, password: String?) {
        val account = mutableState.value.account
        if (account == null) {
            notifyError("إنشاء الغرف متاح للحساب المسجل فقط")
            return
        }
        if (title.trim().length !in 3..64 || description.length > 240) {
            notifyError("اسم الغرفة مطلوب (3–64 حرفًا)، والوصف لا يتجاوز 240 حرفًا")
            return
        }
        viewModelScope.launch {
            mutableState.update { it.copy(working = true) }
            val result = runCatching { client.createRoom(title, description, kind, joinPolicy, password) }
            // The new room goes to the end of the list, replacing any entry with the same slug,
            // and is then opened.
            result.onSuccess { room ->
                mutableState.update { it.copy(rooms = it.rooms.filterNot { r -> r.slug == room.slug } + room) }
                selectRoom(room.slug)
            }.onFailure { error -> notifyError(error.message ?: "تعذّر إنشاء الغرفة") }
            mutableState.update { it.copy(working = false) }
        }
    }

    /**
     * Only rooms whose access is "password" can be unlocked; the server's returned room replaces
     * the listed one before it is opened.
     */
    fun unlockRoom(room: ChatRoom, password: String) {
        if (room.access != "password") return
        viewModelScope.launch {
            mutableState.update { it.copy(working = true) }
            runCatching { client.unlockRoom(room.slug, password) }
                .onSuccess { unlocked ->
                    mutableState.update {
                        // The unlocked version carries the new access state, so the same list
                        // entry no longer asks for a password.
                        it.copy(rooms = it.rooms.map { room -> if (room.slug == unlocked.slug) unlocked else room })
                    }
                    selectRoom(unlocked.slug)
                }.onFailure { notifyError(it.message ?: "كلمة المرور غير صحيحة") }
            mutableState.update { it.copy(working = false) }
        }
    }

    /**
     * Refused when the room does not allow requests or a request is already pending, which stops
     * duplicate requests.
     */
    fun requestRoomAccess(room: ChatRoom, reason: String = "") {
        if (!room.canRequest || room.requestStatus == "pending") return
        viewModelScope.launch {
            mutableState.update { it.copy(working = true) }
            runCatching { client.requestRoomAccess(room.slug, reason) }
                .onSuccess { requestStatus ->
                    mutableState.update {
                        it.copy(rooms = it.rooms.map { listed ->
                            if (listed.slug == room.slug) listed.copy(requestStatus = requestStatus) else listed
                        })
                    }
                    // The server's status is stored on the room; the pending notice goes through
                    // notifyError, the shared message channel.
                    notifyError("طلب الانضمام قيد المراجعة")
                }.onFailure { notifyError(it.message ?: "تعذّر إرسال طلب الانضمام") }
            mutableState.update { it.copy(working = false) }
        }
    }

    /**
     * Works only on the open room and only when it is in the loaded list.
     */
    fun deleteCurrentRoom() {
        val room = mutableState.value.let { current ->
            current.rooms.firstOrNull { it.slug == current.currentRoom }
        } ?: return
        // canDelete comes from the room data; without it, no request is sent.
        if (!room.canDelete) {
            notifyError("حذف الغرفة متاح لمالكها فقط")
            return
        }

        viewModelScope.launch {
            mutableState.update { it.copy(loadingRoom = true, error = null) }
            // The title is sent together with the slug in the delete request.
            val result = runCatching { client.deleteRoom(room.slug, room.title) }
            result
                .onSuccess {
                    mutableState.update { current -> current.copy(rooms = current.rooms.filterNot { it.slug == room.slug }) }
                    // After a delete the user is moved to the "general" room rather than left on a
                    // room that no longer exists.
                    selectRoom("general")
                }
                .onFailure { error -> notifyError(error.message ?: "تعذّر حذف الغرفة") }
            mutableState.update { it.copy(loadingRoom = false) }
        }
    }

    /**
     * Opens the private panel for a member, or closes it when member is null. Bots, malformed peer
     * ids, this user and members not in the room are ignored.
     */
    fun openPrivate(member: ChatMember?) {
        if (member != null) {
            if (member.automated || !member.peerId.matches(PEER_ID_PATTERN) || member.peerId == mutableState.value.selfPeerId) return
            // The member must be in the room's current member list, so a stale member object
            // cannot open a panel.
            if (mutableState.value.members.none { it.peerId == member.peerId }) return
        }
        mutableState.update { it.copy(privatePeer = member) }
    }

    fun privateSend(text: String) {
        val current = mutableState.value
        val target = current.privatePeer ?: return
        // Checked again at send time: the peer must still be present and human, because members
        // can leave while the panel is open.
        if (!current.connected || target.automated || current.members.none { it.peerId == target.peerId && !it.automated }) {
            notifyError("هذا المستخدم غير متصل بهذه الغرفة")
            return
        }
        // Trimmed first and then cut to 2000 characters; text that is empty after trimming is not
        // sent.
        val clean = text.trim().take(2000)
        if (clean.isEmpty()) return
        val payload = JSONObject().put("type", "whisper").put("room", current.currentRoom).put("to", target.peerId).put("text", clean)
        // As with sendMessage, the whisper is not added locally; it appears in the list when the
        // server's whisper event arrives.
        if (!client.sendJson(payload)) notifyError("تعذّر إرسال الرسالة الخاصة")
    }

    /**
     * One upload at a time, and only when logged in. The room is captured when the coroutine
     * starts, so the file is announced in the room the upload began from.
     */
    fun attach(uri: Uri) {
        if (!mutableState.value.loggedIn || mutableState.value.uploading) return
        val resolver = getApplication<Application>().contentResolver
        viewModelScope.launch {
            val room = mutableState.value.currentRoom
            mutableState.update { it.copy(uploading = true) }
            try {
                // Reading and uploading run on the IO dispatcher because the whole file is read
                // into memory.
                val response = withContext(Dispatchers.IO) { uploadAttachment(resolver, uri, this@ChatViewModel, room) }
                // The upload is only announced in the room it was started from.
                if (mutableState.value.currentRoom != room) {
                    notifyError("تم رفع الملف لكنك غادرت الغرفة؛ لم يتم إرساله")
                } else {
                    // The response must name a 32-hex file id. Anything else raises an error, and
                    // the file is not announced.
                    val fileId = response.optJSONObject("file")?.optString("id")?.takeIf { it.matches(Regex("[a-f0-9]{32}")) }
                        ?: throw IOException("INVALID_FILE_ID")
                    val message = JSONObject().put("type", "message").put("room", room).put("kind", "media").put("fileId", fileId)
                    if (!client.sendJson(message)) throw IOException("انقطع الاتصال أثناء إرسال المرفق")
                }
            } catch (error: Exception) {
                notifyError(error.message ?: "تعذّر رفع المرفق")
            } finally {
                mutableState.update { it.copy(uploading = false) }
            }
        }
    }

    /**
     * Lets the UI post its own message through the same error text.
     */
    fun reportError(message: String) = notifyError(message)

    /**
     * A one-shot flag: the UI opens the call panel and then calls consumeCallPanel.
     */
    fun requestCallPanel() { pendingCallOpen.value = true }
    fun consumeCallPanel()  { pendingCallOpen.value = false }

    /**
     * Uploads a recorded voice note and announces it in the room. The file is deleted on every
     * path, including when another upload is running.
     */
    fun sendVoiceNote(file: File) {
        val current = mutableState.value
        if (current.uploading) {
            file.delete()
            return
        }
        // The room is captured when the call is made; if the user switches rooms during the
        // upload, the note is not announced.
        val room = mutableState.value.currentRoom
        viewModelScope.launch {
            mutableState.update { it.copy(uploading = true) }
            try {
                // Errors are reported by the inner catch, and the outer finally always cleans up.
                try {
                    val result = withContext(Dispatchers.IO) { uploadVoiceNote(file, room) }
                    if (mutableState.value.currentRoom != room) {
                        notifyError("تم تغيير الغرفة؛ لم تُرسل الرسالة الصوتية")
                        // This return still runs the finally below, so the file is deleted and
                        // uploading is cleared.
                        return@launch
                    }
                    val fileRef = result.optJSONObject("file")
                    // Like attachments, the server must return a 32-hex file id before anything is
                    // announced.
                    val fid = fileRef?.optString("id")?.takeIf { it.matches(Regex("[a-f0-9]{32}")) }
                        ?: throw IOException("INVALID_UPLOAD")
                    val msg = JSONObject()
                        .put("type", "message").put("room", room).put("kind", "media").put("fileId", fid)
                    if (!client.sendJson(msg)) throw IOException("انقطع الاتصال قبل الإرسال")
                } catch (error: Exception) {
                    notifyError(error.message ?: "تعذّر إرسال الرسالة الصوتية")
                }
            } finally {
                // The recording is deleted after the upload, whatever the outcome.
                file.delete()
                mutableState.update { it.copy(uploading = false) }
            }
        }
    }

    /**
     * Loads thumbnails for the newest image messages. At most 14 distinct media ids are taken from
     * the end of the list, already cached ones are skipped, and each loads in its own coroutine.
     */
    private fun loadImagePreviews(messages: List<ChatMessage>) {
        val room = mutableState.value.currentRoom
        // Only fetch previews for messages that carry an image MIME type.
        val imageIds = messages
            .filter { (it.mime?.startsWith("image/") ?: false) && it.mediaId != null }
            .mapNotNull { it.mediaId }
            .distinct()
            .takeLast(14)
            .filter { it !in mutableState.value.imagePreviews }
        // With 20 image messages, only the last 14 ids are considered; of those, only the ones not
        // yet cached are fetched.
        imageIds.forEach { mediaId ->
            viewModelScope.launch {
                // A failed download or undecodable bytes give null, so no entry is stored for that
                // id.
                val bitmap = withContext(Dispatchers.IO) { loadImageBitmap(mediaId) } ?: return@launch
                if (mutableState.value.currentRoom != room) return@launch
                // The cache keeps the 14 entries with the newest insertion order, so a large room
                // does not keep every bitmap in memory.
                mutableState.update { current ->
                    val next = (current.imagePreviews + (mediaId to bitmap)).entries.toList().takeLast(14)
                    // associate keeps the insertion order of the trimmed list, so the next trim
                    // again drops the oldest entries.
                    current.copy(imagePreviews = next.associate { it.key to it.value })
                }
            }
        }
    }

    /**
     * Joins the call of the current direct room in listen-only mode when the
     * app is in the foreground, no call is active or being started, and
     * another participant is sending audio.
     */
    private fun autoListenToRoom(room: String, participants: List<NativeCallParticipant>) {
        // Snapshot of the state, so the checks below all read one consistent version.
        val snap = mutableState.value
        if (!foreground) return
        if (!snap.connected || snap.currentRoom != room) return
        if (!snap.rooms.any { it.slug == room && it.category == "direct" }) return
        if (media.state.value.active) return
        if (userStartingMedia) return
        // Only one automatic start per room may be in flight.
        if (listenerStartRoom == room) return
        // Only someone else sending audio triggers the listen; this user's own audio does not.
        val someoneElseSpeaking = participants.any { p -> p.peerId != snap.selfPeerId && p.hasAudio }
        if (!someoneElseSpeaking) return
        // Set before launching, so a call-state event that arrives during the ICE fetch does not
        // start a second listener.
        listenerStartRoom = room
        viewModelScope.launch {
            try {
                val ice = client.callIceServers(room)
                // The ICE fetch suspends, so everything is checked again: the app may have gone to
                // the background, the room may have changed, or the user may have joined
                // themselves.
                if (!foreground || mutableState.value.currentRoom != room || media.state.value.active || userStartingMedia) return@launch
                media.start(room, ice, false, true)
                val join = JSONObject()
                    .put("type", "call-join")
                    .put("room", room)
                    .put("listenOnly", true)
                    .put("micEnabled", false)
                    .put("hasVideo", false)
                // If the join cannot be sent, the local media that was just started is stopped so
                // it does not run without a server session.
                if (!client.sendJson(join)) media.stop()
            } catch (error: Exception) {
                media.stop()
            } finally {
                // Cleared on every outcome, so a later call-state event can try again.
                listenerStartRoom = null
            }
        }
    }

    /**
     * Starts a user-requested call in the open room. A listen-only session may be upgraded: it is
     * left first and then joined again normally.
     */
    fun joinCall(withVideo: Boolean) {
        val snapshot = mutableState.value
        val room = snapshot.currentRoom
        // Refused when offline, with no room open, in a full call already, or while another busy
        // operation runs.
        if (
            !snapshot.connected ||
            room.isBlank() ||
            (media.state.value.active && !media.state.value.listeningOnly) ||
            snapshot.busy
        ) return
        // A second tap while the first join is still being set up is ignored.
        if (userStartingMedia) return
        userStartingMedia = true
        // The listen-only session is ended first so the new join starts without an active call.
        if (media.state.value.listeningOnly) leaveCall()
        try {
            // The service gets an end-call hook, so ending the call from outside the app goes
            // through leaveCall.
            CallForegroundService.setOnEndCall { leaveCall() }
            // The foreground service starts before any network work; if it cannot start, no media
            // is set up at all.
            CallForegroundService.start(getApplication(), withVideo)
        } catch (failure: RuntimeException) {
            CallForegroundService.setOnEndCall(null)
            notifyError(
                failure.message
                    ?: "\u062a\u0639\u0630\u0631 \u062a\u0634\u063a\u064a\u0644 \u062e\u062f\u0645\u0629 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629 \u0641\u064a \u0627\u0644\u062e\u0644\u0641\u064a\u0629",
            )
            userStartingMedia = false
            return
        }
        // ICE servers, local media and call-join run in this order; a failure at any step stops
        // media and the service.
        viewModelScope.launch {
            mutableState.update { it.copy(busy = true) }
            try {
                val servers = client.callIceServers(room)
                // If the user changed rooms while ICE servers were loading, the join is abandoned.
                if (mutableState.value.currentRoom != room) return@launch
                media.start(room, servers, withVideo)
                // The microphone starts off in the join; the user turns it on later.
                if (!client.sendJson(
                        JSONObject()
                            .put("type", "call-join")
                            .put("room", room)
                            .put("micEnabled", false)
                            .put("hasVideo", withVideo)
                            .put("screenSharing", false),
                    )
                ) throw IOException("\u062a\u0639\u0630\u0651\u0631 \u0625\u0631\u0633\u0627\u0644 \u0637\u0644\u0628 \u062f\u062e\u0648\u0644 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629")
            } catch (failure: Exception) {
                // Local media and the foreground service are both stopped, so a failed join leaves
                // nothing running.
                media.stop()
                CallForegroundService.stop(getApplication())
                notifyError(failure.message ?: "\u062a\u0639\u0630\u0651\u0631 \u0628\u062f\u0621 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629")
            } finally {
                // Cleared on every path, so auto-listen and later joins are possible again.
                userStartingMedia = false
                mutableState.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Ends any call, active or kept through a drop: it cancels recovery, tells the server if media
     * has a room and stops the foreground service. Safe to call when no call is running.
     */
    fun leaveCall() {
        mediaRecoveryRoom = null
        mediaGraceJob?.cancel()
        mediaGraceJob = null
        // The room comes from the call layer, not from the open room, because the call may belong
        // to a room the user just navigated away from.
        val room = media.state.value.room
        if (room != null) {
            // Sent without checking the result; the local call stops even if the socket cannot
            // deliver the leave.
            client.sendJson(JSONObject().put("type", "call-leave").put("room", room))
            media.stop()
        }
        // Stopped unconditionally, so a service left running by a failed join is also stopped.
        CallForegroundService.stop(getApplication())
    }

    /**
     * Takes the result of the screen-capture permission prompt. Cancelled prompts, a call in
     * another room, or a share already running are ignored.
     */
    fun beginScreenShare(resultCode: Int, resultData: Intent?) {
        if (resultCode != Activity.RESULT_OK || resultData == null) return
        val snapshot = mutableState.value
        if (
            !snapshot.connected ||
            !media.state.value.active ||
            media.state.value.room != snapshot.currentRoom ||
            media.state.value.screenSharing
        ) return
        viewModelScope.launch {
            mutableState.update { it.copy(busy = true) }
            try {
                // The projection service must run before capture starts, so it is started first
                // and waited for below.
                ScreenShareService.start(getApplication())
                // Polls every 75 ms for up to 4.5 seconds, about 60 checks; a timeout throws and
                // goes to the failure branch.
                withTimeout(4_500) {
                    // Wait for the projection service to come up before capturing.
                    while (!ScreenShareService.isRunning) delay(75)
                }
                // The wait may outlast the call, so the call is checked again before capture
                // starts.
                if (
                    !mutableState.value.connected ||
                    !media.state.value.active ||
                    media.state.value.room != snapshot.currentRoom
                ) throw IOException("\u0627\u0646\u062a\u0647\u062a \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629 \u0642\u0628\u0644 \u0628\u062f\u0621 \u0645\u0634\u0627\u0631\u0643\u0629 \u0627\u0644\u0634\u0627\u0634\u0629")
                media.startScreenSharing(resultCode, resultData)
            } catch (failure: Exception) {
                // On failure the stop hook is cleared and the service stopped, so a failed start
                // leaves nothing running.
                ScreenShareService.setOnStopRequested(null)
                ScreenShareService.stop(getApplication())
                notifyError(failure.message ?: "\u062a\u0639\u0630\u0651\u0631 \u0628\u062f\u0621 \u0645\u0634\u0627\u0631\u0643\u0629 \u0627\u0644\u0634\u0627\u0634\u0629")
            } finally {
                mutableState.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Failures from the call layer are shown to the user instead of being thrown.
     */
    fun stopScreenShare() {
        runCatching { media.stopScreenSharing() }.onFailure {
            notifyError(it.message ?: "\u062a\u0639\u0630\u0651\u0631 \u0625\u064a\u0642\u0627\u0641 \u0645\u0634\u0627\u0631\u0643\u0629 \u0627\u0644\u0634\u0627\u0634\u0629")
        }
    }

    /**
     * Flips the microphone of the active call; without an active call it does nothing.
     */
    fun toggleCallMicrophone() {
        val current = media.state.value
        if (current.active) runCatching { media.setMicrophone(!current.micEnabled) }.onFailure {
            notifyError(it.message ?: "\u062a\u0639\u0630\u0651\u0631 \u062a\u063a\u064a\u064a\u0631 \u0627\u0644\u0645\u064a\u0643\u0631\u0648\u0641\u0648\u0646")
        }
    }

    /**
     * Flips the speaker output of the active call; without an active call it does nothing.
     */
    fun toggleCallSpeaker() {
        val current = media.state.value
        if (current.active) runCatching { media.setSpeaker(!current.speakerEnabled) }.onFailure {
            notifyError(it.message ?: "\u062a\u0639\u0630\u0651\u0631 \u062a\u063a\u064a\u064a\u0631 \u062e\u0631\u062c \u0627\u0644\u0635\u0648\u062a")
        }
    }

    /**
     * Turning the camera off always works; turning it on requires the foreground.
     */
    fun toggleCallCamera() {
        val current = media.state.value
        if (!current.active) return
        runCatching {
            if (current.cameraEnabled) {
                media.disableCamera()
            } else {
                // Starting the camera is refused in the background; the failure becomes a message
                // for the user.
                if (!foreground) throw IOException("\u0627\u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0644\u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627")
                // The call service is promoted before the camera turns on, so capture runs under
                // the service.
                CallForegroundService.promoteCamera(getApplication())
                media.enableCamera()
            }
        }.onFailure { notifyError(it.message ?: "\u062a\u0639\u0630\u0651\u0631 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627") }
    }

    /**
     * The new enabled value is "currently muted": a muted peer is unmuted and any other peer is
     * muted.
     */
    fun togglePeerAudio(peerId: String) {
        if (!media.state.value.active) return
        media.setPeerAudioEnabled(peerId, peerId in media.state.value.mutedPeers)
    }

    /**
     * Stops voice playback and resets its state. It can be called at any time, and it invalidates
     * every callback tied to earlier playback.
     */
    fun stopAudio() {
        // Bumped first, so a download or prepare that is still running sees a different serial and
        // gives up.
        voiceSerial += 1L
        audioTicker?.cancel()
        audioTicker = null
        val player = audioPlayer
        // The field is cleared before the player stops, so its completion or error listener fails
        // the identity check and does not call stopAudio again.
        audioPlayer = null
        runCatching { player?.stop() }
        runCatching { player?.release() }
        // Focus is given up only if it was granted, that is, if playback reached the prepared
        // stage.
        audioFocus?.let { runCatching { playbackAudioManager.abandonAudioFocusRequest(it) } }
        audioFocus = null
        // The downloaded file is removed with the playback, so voice files do not pile up in
        // storage.
        playingFile?.let { runCatching { it.delete() } }
        playingFile = null
        // Reset to idle, so no message still shows as playing or loading.
        mutableState.update {
            it.copy(
                playingAudioId = null,
                audioState = "idle",
                audioDuration = 0,
                audioPosition = 0,
            )
        }
    }

    /**
     * Plays or stops a voice message from the open room. Tapping the message that is playing stops
     * it; tapping another stops the current one and starts the new one.
     */
    fun toggleVoicePlayback(message: ChatMessage) {
        val messageId = message.mediaId ?: return
        val isVoice = message.mime?.startsWith("audio/") == true
        if (!isVoice || message.room != mutableState.value.currentRoom) return
        // The same media id means the same message, so the tap works as stop.
        if (mutableState.value.playingAudioId == messageId) {
            stopAudio()
            return
        }
        // Earlier playback is fully stopped before the new serial is taken, so this playback gets
        // the newest serial.
        stopAudio()
        val serial = ++voiceSerial
        val room = message.room
        // The message shows as loading at once, while the file downloads.
        mutableState.update { it.copy(playingAudioId = messageId, audioState = "loading") }
        viewModelScope.launch {
            try {
                val app = getApplication<Application>()
                // The download runs on the IO dispatcher, and its file is owned by this playback
                // from then on.
                val file = withContext(Dispatchers.IO) {
                    resolveVoiceFile(messageId, app)
                }
                // If the user tapped another message or left the room meanwhile, the file is
                // deleted and nothing plays.
                if (serial != voiceSerial || room != mutableState.value.currentRoom) {
                    file.delete()
                    return@launch
                }
                val player = MediaPlayer()
                try {
                    // The attributes mark the stream as media playback of speech.
                    player.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build(),
                    )
                    player.setVolume(1f, 1f)
                    // Only the current player may stop playback when it finishes; an old player's
                    // completion is ignored.
                    player.setOnCompletionListener {
                        if (audioPlayer === player) stopAudio()
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    player.setOnErrorListener { _, what, extra ->
                        if (audioPlayer === player) {
                            stopAudio()
                            notifyError("تعذّر فك ترميز الرسالة الصوتية (خطأ $what/$extra)")
                        }
                        true
                    }
                    // Runs once preparation ends; playback starts only if this is still the
                    // current serial and player.
                    player.setOnPreparedListener { prepared ->
                        if (serial != voiceSerial || audioPlayer !== prepared) return@setOnPreparedListener
                        val attrs = AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                        // Transient focus asks other apps to pause for a short clip; the shared
                        // listener handles later focus changes.
                        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(attrs)
                            .setOnAudioFocusChangeListener(focusListener)
                            .build()
                        // Without granted focus nothing plays, so the clip never talks over
                        // another app's audio.
                        if (playbackAudioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            stopAudio()
                            notifyError("الصوت مستخدم من تطبيق آخر؛ تعذّر تشغيل الرسالة")
                            return@setOnPreparedListener
                        }
                        // Stored only after focus is granted, so stopAudio gives up only focus
                        // that is really held.
                        audioFocus = focusRequest
                        runCatching {
                            prepared.start()
                            // The length comes from the prepared player; a negative value is
                            // stored as 0.
                            mutableState.update {
                                it.copy(
                                    audioState = "playing",
                                    audioDuration = prepared.duration.coerceAtLeast(0),
                                    audioPosition = 0,
                                )
                            }
                            audioTicker?.cancel()
                            // The ticker updates the playback position; any earlier ticker is
                            // cancelled first so only one runs.
                            audioTicker = viewModelScope.launch { tickAudio(prepared) }
                        }.onFailure {
                            stopAudio()
                            notifyError(it.message ?: "تعذّر بدء تشغيل الصوت")
                        }
                    }
                    player.setDataSource(file.absolutePath)
                    // Set before prepareAsync, so the prepared listener's identity check passes
                    // and stopAudio can find the file if it runs first.
                    audioPlayer = player
                    playingFile = file
                    // Asynchronous preparation, so playback begins in the prepared listener.
                    player.prepareAsync()
                } catch (error: Exception) {
                    // On a setup failure this player is detached and released and the file
                    // deleted; the error is then rethrown to the outer handler.
                    if (audioPlayer === player) audioPlayer = null
                    runCatching { player.release() }
                    file.delete()
                    throw error
                }
            } catch (error: Exception) {
                // Failures are reported only for the current playback; failures of playback that
                // was already replaced stay silent.
                if (serial == voiceSerial) {
                    stopAudio()
                    notifyError(error.message ?: "تعذّر تشغيل المقطع الصوتي")
                }
            }
        }
    }

    /**
     * Downloads an attachment to the cache and opens it in another app through a FileProvider URI.
     * Failures, including no app to handle the type, become a user message.
     */
    fun openAttachment(message: ChatMessage) {
        val mediaId = message.mediaId ?: return
        // A message without a MIME type is opened as generic binary data.
        val mime = message.mime ?: "application/octet-stream"
        viewModelScope.launch {
            try {
                val app = getApplication<Application>()
                val uri = withContext(Dispatchers.IO) {
                    // Download and file write run on the IO dispatcher.
                    resolveAttachmentUri(mediaId, mime, app)
                }
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, mime)
                    // The viewer gets temporary read access to the URI; NEW_TASK is needed because
                    // the activity is started from the Application context.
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

    // Reacts to incoming chat socket events by updating the UI state or the active call.
    private fun handleEvent(data: JSONObject) {
        val type = data.optString("type")
        val room = data.optString("room")
        // Events for rooms other than the open one are mostly ignored, except call events of the
        // room the call is in. direct-media-trial stores the trial limits on the room, converting
        // remainingSeconds to milliseconds (90 becomes 90000) and keeping expiresAt and limitMs
        // only when positive.
        when (type) {
            "direct-request" -> {
                // A new incoming request reloads the direct lists so it shows up.
                refreshDirect()
                // In the background a system notification is shown; in the foreground an in-app
                // message appears instead.
                if (!foreground) notifier.displayDirectRequest() else notifyError("لديك طلب محادثة جديد من " + data.optString("from"))
            }
            "direct-request-updated" -> {
                // On acceptance the new room is loaded into the list and opened at once; other
                // status changes only refresh the direct lists.
                refreshDirect()
                if (data.optString("status") == "accepted") viewModelScope.launch { runCatching { refreshRooms(); selectRoom(room) }.onFailure { error -> notifyError(error.message ?: "تعذر فتح المحادثة") } }
            }
            "direct-joined" -> refreshDirect()
            "presence" -> if (room == state.value.currentRoom) {
                // A full presence snapshot replaces the whole member list of the open room.
                val members = data.optJSONArray("users")?.toMemberList().orEmpty()
                mutableState.update { it.copy(members = members) }
            }
            "presence-delta" -> if (room == state.value.currentRoom) {
                val upserts = data.optJSONArray("upserts")?.toMemberList().orEmpty()
                // The removed list holds siteKeys; a missing array means nothing is removed.
                val removed = data.optJSONArray("removed").let { array ->
                    (0 until (array?.length() ?: 0)).mapNotNull { array?.optString(it) }.toSet()
                }
                // Members with a removed key and the old copies of upserted members are dropped,
                // then the upserts are added. For example, A, B, C with B removed and C upserted
                // become A, C'.
                mutableState.update { current ->
                    current.copy(members = current.members.filterNot { member -> member.siteKey in removed || upserts.any { it.siteKey == member.siteKey } } + upserts)
                }
            }
            "joined" -> {
                // Any successful join reloads the personal hub, since the recent-rooms list may
                // have changed.
                refreshPersonal()
                // The join reply refreshes the open room's history, room info and this user's
                // sender key, which is used to recognise its own messages.
                if (room == state.value.currentRoom) {
                    val messages = data.optJSONArray("messages")?.toMessageList().orEmpty()
                    val nextRoom = data.optJSONObject("roomInfo")?.let(ChatRoom::fromJson)
                    mutableState.update { current ->
                        val rooms = if (nextRoom == null) {
                            current.rooms
                        } else {
                            current.rooms.map { if (it.slug == room) nextRoom else it }
                        }
                        current.copy(
                            messages = messages,
                            rooms = rooms,
                            selfSenderKey = data.optString("selfSenderKey")
                        )
                    }
                    loadImagePreviews(messages)
                    // A call kept through a socket drop is restored only once the rejoin is
                    // confirmed.
                    restoreMediaAfterRoomRejoin(room)
                } else {
                    // A join reply for a room that is no longer open means the user moved on while
                    // the join was in flight, so the server is told to remove this client from it.
                    client.send("leave", room)
                }
            }
            "call-left" -> {
                // A peer that leaves the call is removed from the visible call tiles of the open
                // room.
                if (room == state.value.currentRoom) {
                    mutableState.update { current ->
                        current.copy(visibleMediaParticipants = current.visibleMediaParticipants.filter { it.peerId != data.optString("peerId") })
                    }
                }
                // The call layer drops the peer only if the event is for the room this call
                // belongs to.
                if (room == media.state.value.room) media.removePeer(data.optString("peerId"))
            }
            "call-state" -> {
                val participants = data.optJSONArray("participants") ?: JSONArray()
                val parsed = callParticipantsFromJson(participants)
                if (room == state.value.currentRoom) {
                    mutableState.update { it.copy(visibleMediaParticipants = parsed) }
                    // Another peer sending audio triggers auto-listen. Once no one else sends
                    // audio, a listen-only session in this room is ended.
                    if (parsed.any { it.peerId != state.value.selfPeerId && it.hasAudio }) autoListenToRoom(room, parsed.filter { it.hasAudio })
                    else if (media.state.value.listeningOnly && media.state.value.room == room) leaveCall()
                }
                // The raw participant list goes to the call layer, which parses it on its own.
                if (room == media.state.value.room) media.onCallState(participants)
            }
            "call-peers" -> if (room == media.state.value.room) media.onPeers(data.optJSONArray("peers") ?: JSONArray())
            "call-peer" -> {
                val participant = data.optJSONObject("participant")
                // Shows a call notification only for direct rooms, when this device is not in that
                // call, the app is in the background and the new participant sends audio.
                if (room.startsWith("direct-") && media.state.value.room != room && !foreground && participant != null && participant.optBoolean("hasAudio")) {
                    notifier.displayCall(room, participant.optString("nickname"))
                }
            }
            "signal" -> if (room == media.state.value.room) data.optJSONObject("payload")?.let { media.onSignal(data.optString("from"), it) }
            "call-invite-declined" -> if (room == state.value.currentRoom) notifyError(data.optString("nickname").take(60) + " رفض دعوة المكالمة")
            "message" -> if (room == state.value.currentRoom) {
                // Payloads that do not parse into a message are ignored.
                data.optJSONObject("message")?.let { item ->
                    val message = ChatMessage.fromJson(item) ?: return@let
                    // A message counts as this user's own when its sender peer id matches the
                    // session's, or when its sender key matches the key received in the join
                    // reply.
                    val own = data.optString("senderPeerId") == state.value.selfPeerId ||
                        (message.senderKey.isNotEmpty() && message.senderKey == state.value.selfSenderKey)
                    val viewed = if (own) {
                        message.copy(mine = true)
                    } else message
                    // Only messages from others trigger a notification, and only in the
                    // background.
                    if (!own && !foreground) notifier.display(room, false)
                    // Messages already in the list, matched by id, are ignored. The list keeps the
                    // newest 250, so with 250 shown a new one drops the oldest.
                    mutableState.update { current ->
                        if (current.messages.any { it.id == message.id }) {
                            current
                        } else {
                            current.copy(messages = (current.messages + viewed).takeLast(250))
                        }
                    }
                    loadImagePreviews(listOf(viewed))
                }
            }
            "message-removed", "message-deleted" -> if (room == state.value.currentRoom) {
                // The id is read from "id", falling back to "messageId", so both event names work.
                val id = data.optLong("id", data.optLong("messageId"))
                mutableState.update { it.copy(messages = it.messages.filterNot { message -> message.id == id }) }
            }
            "message-reactions" -> if (room == state.value.currentRoom) {
                // The event replaces the full set of reaction counts for one message of the open
                // room.
                val id = data.optLong("id")
                val reactionsObject = data.optJSONObject("reactions")
                val reactions = mutableMapOf<String, Int>()
                if (reactionsObject != null) {
                    val keys = reactionsObject.keys()
                    while (keys.hasNext()) {
                        val symbol = keys.next()
                        val count = reactionsObject.optInt(symbol)
                        // Zero and negative counts are left out, so removed reactions disappear.
                        if (count > 0) reactions[symbol] = count
                    }
                }
                mutableState.update { current ->
                    current.copy(messages = current.messages.map { message ->
                        if (message.id == id) message.copy(reactions = reactions) else message
                    })
                }
            }

            "whisper" -> if (room == state.value.currentRoom) {
                // Private messages are stored per peer, separate from the room's message list.
                val packet = PrivateMessage.fromJson(data)
                // A packet with a malformed peer id ends the event handling here and is not
                // stored.
                if (!PEER_ID_PATTERN.matches(packet.peerId)) return
                if (!packet.mine && !foreground) notifier.display(room, true)
                // Messages are de-duplicated by id, and each peer keeps its newest 100.
                mutableState.update { current ->
                    val newMessages = current.privateMessages[packet.peerId].orEmpty().let { entries ->
                        if (entries.any { it.id == packet.id }) entries else (entries + packet).takeLast(100)
                    }
                    current.copy(privateMessages = current.privateMessages + (packet.peerId to newMessages))
                }
            }
            "error" -> {
                // A missing error code falls back to a generic code, so a message is still shown.
                val code = data.optString("error", "CHAT_ERROR")
                // An expired direct media trial ends this device's active call in that room before
                // the message is shown.
                if (code == "DIRECT_MEDIA_TRIAL_EXPIRED" && media.state.value.active && media.state.value.room == room) leaveCall()
                // "No active media to listen to" while only listening ends the session without any
                // message.
                if (code == "NO_ACTIVE_MEDIA_TO_LISTEN" && media.state.value.listeningOnly) { leaveCall(); return }
                // These codes mean the call in this room cannot continue, so it is ended.
                if (room == media.state.value.room && code in setOf("MEDIA_RESTRICTED", "REGISTER_TO_UNLOCK_MEDIA", "VOICE_ROOM_FULL", "ROOM_VIDEO_NOT_ALLOWED", "ROOM_VOICE_NOT_ALLOWED", "CHAT_BUSY_TRY_LATER", "DIRECT_MEDIA_TRIAL_EXPIRED")) leaveCall()
                // Known codes map to messages for the user; unknown codes are shown as they are.
                val message = when (code) {
                    "TEXT_RESTRICTED" -> "إرسال الرسائل مقيد في هذه الغرفة"
                    "DIRECT_MEDIA_TRIAL_EXPIRED" -> "انتهت مدة الغرفة للصوت والفيديو؛ الرسائل النصية متاحة"
                    "ROOM_FULL" -> "الغرفة ممتلئة الآن"
                    "ROOM_ACCESS_DENIED" -> "هذه الغرفة تتطلب عضوية أو صلاحية خاصة"
                    else -> code
                }
                notifyError(message)
                // Losing access to the open room moves the user to the general room.
                if (room == state.value.currentRoom && code == "ROOM_ACCESS_DENIED") selectRoom("general")
            }
            "ready" -> mutableState.update { it.copy(selfPeerId = data.optString("peerId")) }
            "direct-media-trial" -> mutableState.update { current ->
                current.copy(rooms = current.rooms.map { item ->
                    if (item.slug != room) item else item.copy(
                        mediaTrialLimited = true,
                        mediaTrialExpiresAt = data.optLong("expiresAt").takeIf { it > 0 },
                        mediaTrialRemainingMs = data.optLong("remainingSeconds") * 1000L,
                        mediaTrialLimitMs = data.optLong("limitMs").takeIf { it > 0L },
                        mediaTrialTier = data.optString("tier"),
                        mediaTrialScope = data.optString("scope")
                    )
                })
            }
            "voice-removed" -> if (room == media.state.value.room) {
                // Removed from the call by the server; the local call is ended before the reason
                // is shown.
                leaveCall()
                // When the trial ran out, the room is marked as expired right away, with an end
                // time in the past and no time left, so the UI offers no media.
                if (data.optString("reason") == "DIRECT_MEDIA_TRIAL_EXPIRED") {
                    mutableState.update { current ->
                        current.copy(rooms = current.rooms.map { item ->
                            if (item.slug == room) item.copy(
                                mediaTrialLimited = true,
                                mediaTrialExpiresAt = System.currentTimeMillis() - 1,
                                mediaTrialRemainingMs = 0L
                            ) else item
                        })
                    }
                    notifyError("انتهت مدة مشاركة الصوت والفيديو للغرفة؛ يمكنك متابعة الرسائل")
                } else notifyError("تم إنهاء مشاركة الصوت والفيديو")
            }
            "room-request-updated" -> refresh()
            "room-access-revoked" -> if (room == state.value.currentRoom) { notifyError("لم يعد الدخول إلى هذه الغرفة متاحًا"); selectRoom("general") }
            "room-counts" -> {
                // Only the online count of the named room changes.
                val online = data.optInt("online")
                mutableState.update { current ->
                    current.copy(rooms = current.rooms.map { item ->
                        if (item.slug == room) item.copy(online = online) else item
                    })
                }
            }
            "kicked" -> if (room == state.value.currentRoom) { notifyError("لم يعد الدخول إلى هذه الغرفة متاحًا"); selectRoom("general") }
        }
    }

    /**
     * Called by the UI on visibility changes. On return to the foreground, a pending auto-listen
     * may start and the background service is started if needed.
     */
    fun setForeground(active: Boolean) {
        // Written first, so autoListenToRoom below already sees the app as in the foreground.
        foreground = active
        if (active) {
            val current = mutableState.value
            // Only other participants with audio count; this user's own stream does not start a
            // listen session.
            val hasRemoteMedia = current.visibleMediaParticipants.any {
                it.peerId != current.selfPeerId && it.hasAudio
            }
            if (hasRemoteMedia) {
                autoListenToRoom(
                    current.currentRoom,
                    current.visibleMediaParticipants.filter { it.peerId != current.selfPeerId && it.hasAudio }
                )
            }
        }
        // Makes sure background messaging is running whenever the app is visible with
        // notifications on.
        if (active && notifier.enabled && mutableState.value.loggedIn) maintainBackgroundMessaging()
    }

    private suspend fun registerBackgroundPush() {
        try {
            // The result tells whether push works after the app is closed or only while connected,
            // and the status text says which.
            val ready = ChatPushTransport.register(client, getApplication())
            mutableState.update {
                it.copy(
                    backgroundNotificationStatus =
                            if (ready) "إشعارات Push مفعّلة للرسائل والمكالمات عند إغلاق التطبيق"
                            else "الإشعارات أثناء الاتصال تعمل؛ Push بعد إغلاق التطبيق لم يُضبط على السيرفر",
                )
            }
        } catch (error: Exception) {
            // Registration errors do not stop the chat; they show up only in the status text.
            mutableState.update {
                it.copy(
                    backgroundNotificationStatus =
                            "إشعارات الخلفية غير متاحة: ${error.message ?: "خطأ في إعداد Push"}",
                )
            }
        }
    }

    /**
     * Saves the notification setting, starts or stops background messaging, and registers or
     * unregisters push to match.
     */
    fun setNotificationsAllowed(enabled: Boolean) {
        notifier.enabled = enabled
        // Turning notifications off stops the background service at once.
        if (enabled) maintainBackgroundMessaging() else BackgroundMessagingService.stop(getApplication())
        mutableState.update {
            it.copy(
                notificationsEnabled = enabled,
                backgroundNotificationStatus =
                    if (enabled) "جارٍ تفعيل إشعارات الخلفية..." else "",
            )
        }
        // Push is registered only for a logged-in session; when turning off, the server
        // registration is removed whether or not anyone is logged in.
        if (enabled && mutableState.value.loggedIn) viewModelScope.launch { registerBackgroundPush() }
        else if (!enabled) {
            viewModelScope.launch {
                ChatPushTransport.unregister(client, getApplication())
            }
        }
    }

    fun clearError() = mutableState.update { it.copy(error = null) }

    /**
     * The single message channel for both errors and confirmations; it holds one message, so a new
     * message replaces the previous one until clearError runs.
     */
    private fun notifyError(message: String) {
        mutableState.update { it.copy(error = message) }
    }

    /**
     * Logs out the current session only; other saved accounts stay on the device.
     */
    fun logout() {
        if (mutableState.value.busy) return
        viewModelScope.launch {
            mutableState.update { it.copy(busy = true) }
            // Unregister push for this installation before ending the session.
            runCatching { ChatPushTransport.unregister(client, getApplication()) }
            // The identity is torn down only after the server logout succeeds; on failure the
            // session stays and the error is shown.
            runCatching { client.logout() }
                .onSuccess {
                    // The teardown runs first and a fresh state is set next, followed by the saved
                    // accounts and guest suggestion fetched again.
                    resetIdentityUi()
                    mutableState.value = ChatUiState(false)
                    refreshSavedAccounts()
                    refreshGuestSuggestion()
                }
                .onFailure { notifyError(it.message ?: "تعذر تسجيل الخروج") }
            mutableState.update { it.copy(busy = false) }
        }
    }

    /**
     * Runs when the view model is destroyed. Background work is stopped, and the call leaves while
     * the socket is still open, before shuttingDown blocks reconnects and the socket closes.
     */
    override fun onCleared() {
        BackgroundMessagingService.stop(getApplication())
        // The call is left before the socket closes, so its call-leave can still be sent.
        leaveCall()
        stopAudio()
        // Set before closing, so a pending or triggered reconnect cannot reopen the socket.
        shuttingDown = true
        reconnectJob?.cancel()
        mediaGraceJob?.cancel()
        client.closeSocket()
        super.onCleared()
    }

    // Socket callbacks carry the epoch their connection was opened under, so events of an earlier
    // identity are dropped.
    private fun handleConnectData(epoch: Long, data: JSONObject) {
        // Events from a connection opened under an earlier identity are dropped without handling.
        if (epoch == identityEpoch) handleEvent(data)
    }

    /**
     * Drives reconnection: on connect the back-off resets and the open room is joined again; on a
     * drop the call is kept alive and a reconnect is scheduled.
     */
    private fun handleOnlineChange(epoch: Long, connected: Boolean) {
        // Connection changes from a connection opened under an earlier identity are ignored, so an
        // old socket cannot reconnect.
        if (epoch != identityEpoch) return
        mutableState.update { it.copy(connected = connected) }
        if (connected) {
            reconnectAttempt = 0
            // The open room is joined again; its "joined" reply restores a call kept through the drop.
            mutableState.value.currentRoom.takeIf(String::isNotBlank)?.let { client.send("join", it) }
        } else {
            // The call is kept first, so the grace timer is already running while the reconnect
            // waits.
            preserveCallDuringSignalingDrop()
            scheduleReconnect()
        }
    }

    /**
     * Delegates to SignInWithGoogleCall with the activity context and this view model; its String
     * result is the username authenticate expects.
     */
    private suspend fun ChatClient.signInWithGoogle(activityContext: Context) = SignInWithGoogleCall(activityContext, this@ChatViewModel)()

    /**
     * The whole recording is read into memory and uploaded as audio/mp4 under the file's own name.
     */
    private suspend fun uploadVoiceNote(file: File, room: String): JSONObject = client.upload(room, file.name, "audio/mp4", file.readBytes())

    /**
     * Any download failure or undecodable data gives null; BitmapFactory returns null for bytes it
     * cannot decode.
     */
    private suspend fun loadImageBitmap(mediaId: String): Bitmap? =
        runCatching { client.mediaBytes(mediaId).first.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()

    /**
     * Polling runs until the coroutine is cancelled; stopAudio and each new playback cancel it.
     */
    private suspend fun tickAudio(player: MediaPlayer) = VoicePlaybackPoller(this, player).poll()

    /**
     * The returned file belongs to the caller, which must delete it.
     */
    private suspend fun resolveVoiceFile(id: String, app: Application) = VoiceFileLoader(this, id, app)()

    // The bytes are cached under cacheDir, which the FileProvider shares, so the viewer can be granted
    // read access.
    private suspend fun resolveAttachmentUri(mediaId: String, mime: String, app: Application): Uri {
        // 10 * 1024 * 1024 is 10,485,760 bytes, passed as the second argument; only the byte array
        // from the returned pair is used.
        val (bytes) = client.mediaBytes(mediaId, 10 * 1024 * 1024)
        // The extension helps the viewer recognise the file; for example application/pdf gives
        // ".pdf", and an unknown type gives no extension.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)?.let { ".$it" }.orEmpty()
        // Named after the media id, so opening the same attachment again overwrites the cached
        // copy.
        val file = File(File(app.cacheDir, "attachments").apply { mkdirs() }, mediaId + extension)
        file.writeBytes(bytes)
        // The authority is the package name plus ".fileprovider"; it must match the provider
        // declared for the app.
        return FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
    }
}

// Reads the picked content and uploads it to the room; the response names the uploaded file.
private suspend fun uploadAttachment(resolver: ContentResolver, uri: Uri, viewModel: ChatViewModel, room: String): JSONObject {
    // The display name may be missing; then the upload is named "attachment".
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
    // The whole content is read into memory; a provider that returns no stream gives an
    // IOException.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("تعذّر قراءة الملف")
    // The MIME type comes from the content provider, falling back to generic binary data.
    return viewModel.client.upload(room, name ?: "attachment", resolver.getType(uri) ?: "application/octet-stream", bytes)
}
