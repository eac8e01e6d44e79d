package com.alneto.android.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import com.alneto.android.data.ChatNotifications
import com.alneto.android.data.ChatPushTransport
import com.alneto.android.data.DeviceAccount
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private var identityEpoch: Long = 0L
    private var mediaGraceJob: Job? = null
    private var pendingInvite: String? = null
    private var pendingRoom: String? = null
    private var peopleSearchJob: Job? = null
    private var reconnectJob: Job? = null
    private var searchSequence: Int = 0
    private var shuttingDown: Boolean = false
    private val client = ChatClient(application)
    private val notifier = ChatNotifications(application)
    private val mutableState = MutableStateFlow(
        ChatUiState(
            notificationsEnabled = notifier.enabled,
        )
    )
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()
    private val mutableDirect = MutableStateFlow(DirectUiState())
    private val mutablePersonal = MutableStateFlow(PersonalHubState())
    private val mutableExplore = MutableStateFlow(RoomExploreState())
    private var peopleSearchQuery: String = ""
    private val mutableCheckout = MutableStateFlow(SubscriptionUiState())
    private val googleAvailable = MutableStateFlow(false)
    val canSignInGoogle: StateFlow<Boolean> = googleAvailable.asStateFlow()

    fun logoutAllAccounts() {
        // Ignored while another busy operation runs, so repeated taps cannot start overlapping
        // logouts.
        if (mutableState.value.busy) {
            return
        }
        viewModelScope.launch {
            mutableState.update { it.copy(busy = true) }
            runCatching {
                // A failed push unregistration does not stop the logout.
                runCatching { ChatPushTransport.unregister(client, getApplication<Application>()) }
                client.logoutAllAccounts()
            }.onSuccess {
                resetIdentityUi()
                // Replaces the state that resetIdentityUi just built, so saved accounts and the
                // guest suggestion are cleared too; a new suggestion is fetched next.
                mutableState.value = ChatUiState(restoring = false)
                refreshGuestSuggestion()
            }.onFailure { e ->
                notifyError(
                    e.message
                        ?: "\u062a\u0639\u0630\u0631 \u062a\u0633\u062c\u064a\u0644 \u062e\u0631\u0648\u062c \u062c\u0645\u064a\u0639 \u0627\u0644\u062d\u0633\u0627\u0628\u0627\u062a"
                )
            }
            // Runs after both success and failure, so the busy flag is never left set.
            mutableState.update { it.copy(busy = false) }
        }
    }

    private fun resetIdentityUi() {
        leaveCall()
        stopAudio()
        BackgroundMessagingService.stop(getApplication<Application>())
        shuttingDown = true
        reconnectJob?.cancel()
        mediaGraceJob?.cancel()
        client.closeSocket()
        RoomDraftStore(getApplication<Application>()).clearAll()
        pendingRoom = null
        pendingInvite = null
        peopleSearchJob?.cancel()
        peopleSearchQuery = ""
        // Both counters change, so any value captured before the reset no longer matches the
        // current one.
        identityEpoch += 1L
        searchSequence++
        mutableDirect.value = DirectUiState()
        mutablePersonal.value = PersonalHubState()
        mutableExplore.value = RoomExploreState()
        mutableCheckout.value = SubscriptionUiState()
        // Saved accounts and the proposed guest name survive the reset.
        val saved: List<DeviceAccount> = mutableState.value.savedAccounts
        val proposed = mutableState.value.suggestedGuestName
        mutableState.value = ChatUiState(
            restoring = false,
            savedAccounts = saved,
            suggestedGuestName = proposed,
            notificationsEnabled = notifier.enabled,
        )
    }

    private fun refreshGuestSuggestion() {
        viewModelScope.launch {
            // On failure the previous suggestion stays in place.
            runCatching { client.suggestedGuestName() }
                .onSuccess { name -> mutableState.update { it.copy(suggestedGuestName = name) } }
        }
    }

    fun signInWithGoogle(activityContext: Context) {
        authenticate { client.signInWithGoogle(activityContext) }
    }

    fun refreshGoogleSignIn() {
        viewModelScope.launch {
            // Any error, or an "enabled" value that is missing or not a boolean, hides Google
            // sign-in.
            googleAvailable.value = runCatching {
                client.googleConfiguration().optBoolean("enabled", false)
            }.getOrDefault(false)
        }
    }

    fun guest(name: String) {
        // Surrounding whitespace does not count toward the two characters, but the untrimmed name
        // is what gets sent.
        if (name.trim().length < 2) {
            notifyError("\u0627\u0643\u062a\u0628 \u0627\u0633\u0645\u064b\u0627 \u0645\u0646 \u062d\u0631\u0641\u064a\u0646 \u0639\u0644\u0649 \u0627\u0644\u0623\u0642\u0644")
            return
        }
        authenticate { client.guest(name) }
    }

    fun member(email: String, password: String) {
        // Only an '@' and a non-blank password are checked; if either is missing, the error is
        // shown instead.
        if (email.contains('@') && password.isNotBlank()) {
            authenticate { client.password(email, password) }
            return
        }
        notifyError("\u0627\u0643\u062a\u0628 \u0627\u0644\u0628\u0631\u064a\u062f \u0627\u0644\u0625\u0644\u0643\u062a\u0631\u0648\u0646\u064a \u0648\u0643\u0644\u0645\u0629 \u0627\u0644\u0645\u0631\u0648\u0631")
    }
}
