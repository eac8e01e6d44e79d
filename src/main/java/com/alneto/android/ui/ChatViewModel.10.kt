package com.alneto.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import com.alneto.android.data.ChatNotifications
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private var accountBeforeAddSlot: String? = null
    private var shuttingDown = false
    private val client: ChatClient
    private val notifier: ChatNotifications
    @Volatile private var foreground = false
    private val mutableState: MutableStateFlow<ChatUiState>
    val state: StateFlow<ChatUiState>

    private fun authenticate(action: suspend () -> String) {
        viewModelScope.launch {
            mutableState.update { it.copy(busyAuth = true, banner = null) }
            val outcome = runCatching { action() }
            outcome.onSuccess { username ->
                // An unverified account goes to email verification before the chat starts.
                val account = client.accountInfo()
                // A null account skips verification and goes straight to the chat.
                if (account != null && !account.optBoolean("emailVerified")) {
                    // A blank email is stored as null.
                    mutableState.update { it.copy(emailVerification = account.optString("email").ifBlank { null }, verificationNotice = null) }
                } else {
                    startChat(username)
                }
            }.onFailure { error -> notifyError(error.message ?: "تعذّر تسجيل الدخول") }
            // Runs after both success and failure, so the auth spinner is always cleared.
            mutableState.update { it.copy(checkingSession = false, busyAuth = false) }
        }
    }

    private fun maintainBackgroundMessaging() {
        // Returns early if the service is already running, so repeated calls never start a second
        // one.
        if (!foreground || !mutableState.value.loggedIn || !notifier.enabled ||
            BackgroundMessagingService.running
        ) return
        runCatching {
            // Set before start so the service can turn notifications off through this view model.
            BackgroundMessagingService.onDisable =
                { setNotificationsAllowed(false) }
            BackgroundMessagingService.start(getApplication<Application>())
        }.onFailure {
            mutableState.update { current ->
                current.copy(error = "تعذّر إبقاء اتصال الرسائل نشطًا في الخلفية")
            }
        }
    }

    private suspend fun startChat(name: String) {
        accountBeforeAddSlot = null
        shuttingDown = false
        val account = client.accountInfo()
        mutableState.update {
            it.copy(
                checkingSession = false, loggedIn = true, username = name, account = account,
                addingAccount = false, emailVerification = null, verificationNotice = null, banner = null
            )
        }
        refreshSavedAccounts()
        try {
            searchRooms()
            connect()
            // Background messaging only runs while notifications are enabled.
            if (notifier.enabled) {
                maintainBackgroundMessaging()
                viewModelScope.launch { registerBackgroundPush() }
            }
            pendingRoom?.let { selectRoom(it) }; pendingRoom = null
            // Auto-join a room reached via its private invite link.
            pendingInvite?.let { token ->
                pendingInvite = null
                runCatching { client.joinDirectInvite(token) }
                    .onSuccess { room -> refreshRooms(); selectRoom(room.slug) }
                    .onFailure { error -> notifyError(error.message ?: "رابط المحادثة غير صالح") }
            }
        } catch (error: Exception) {
            notifyError(error.message ?: "تعذّر تحميل الغرف")
            // Still connect after a failed load.
            connect()
        }
    }

    // ── Deep links ─────────

    private var pendingRoom: String? = null
    private var pendingInvite: String? = null

    /** Navigates to a room from an app link; queued until logged in if needed. */
    fun openDeepLink(slug: String?) {
        // Only 1 to 80 lowercase letters, digits or hyphens are accepted; any other slug, or null,
        // is ignored and leaves an earlier queued room in place.
        if (slug != null && slug.matches(Regex("[a-z0-9-]{1,80}"))) {
            pendingRoom = slug
            // When logged out, the slug stays queued and startChat selects it after login.
            if (mutableState.value.loggedIn) { selectRoom(slug); pendingRoom = null }
            return
        }
    }

}
