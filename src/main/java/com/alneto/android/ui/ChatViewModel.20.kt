package com.alneto.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import com.alneto.android.data.ChatNotifications
import com.alneto.android.data.ChatPushTransport
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val client = ChatClient()
    private val notifier = ChatNotifications()
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()
    private var mediaGraceJob: Job? = null
    private var reconnectJob: Job? = null
    private var shuttingDown = false
    /**
     * Volatile so a write here is visible to readers on other threads without locking.
     */
    @Volatile private var foreground = false

    fun setForeground(active: Boolean) {
        foreground = active
        if (active) {
            val current = _state.value
            // Only other peers with audio count; the own peer is excluded, so nothing auto-plays
            // when no remote audio is visible.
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
        // Background messaging is only restarted when notifications are on and a session exists.
        if (active && notifier.enabled && _state.value.loggedIn) maintainBackgroundMessaging()
    }

    private suspend fun registerBackgroundPush() {
        try {
            val ready = ChatPushTransport.register(client, getApplication())
            _state.update {
                it.copy(
                    backgroundNotificationStatus =
                            if (ready) "إشعارات Push مفعّلة للرسائل والمكالمات عند إغلاق التطبيق"
                            else "الإشعارات أثناء الاتصال تعمل؛ Push بعد إغلاق التطبيق لم يُضبط على السيرفر",
                )
            }
        } catch (error: Exception) {
            // A null error message falls back to a generic text.
            _state.update {
                it.copy(
                    backgroundNotificationStatus =
                            "إشعارات الخلفية غير متاحة: ${error.message ?: "خطأ في إعداد Push"}",
                )
            }
        }
    }

    fun setNotificationsAllowed(enabled: Boolean) {
        notifier.enabled = enabled
        if (enabled) maintainBackgroundMessaging() else BackgroundMessagingService.stop(getApplication())
        _state.update {
            it.copy(
                notificationsEnabled = enabled,
                backgroundNotificationStatus =
                    if (enabled) "جارٍ تفعيل إشعارات الخلفية..." else "",
            )
        }
        // Push registration needs a logged-in session; disabling always unregisters, logged in or
        // not.
        if (enabled && _state.value.loggedIn) viewModelScope.launch { registerBackgroundPush() }
        else if (!enabled) {
            viewModelScope.launch {
                ChatPushTransport.unregister(client, getApplication())
            }
        }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    private fun notifyError(message: String) {
        _state.update { it.copy(error = message) }
    }

    fun logout() {
        // Ignores repeat taps while a logout is already running.
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            // Unregister push for this installation before ending the session.
            runCatching { ChatPushTransport.unregister(client, getApplication()) }
            // Logout proceeds even if push unregistration failed, since that failure is swallowed
            // by runCatching.
            runCatching { client.logout() }
                .onSuccess {
                    resetIdentityUi()
                    // Replaces the whole state, discarding every field including busy; the update
                    // after this block still runs on both success and failure.
                    _state.value = ChatUiState(false)
                    refreshSavedAccounts()
                    refreshGuestSuggestion()
                }
                .onFailure { notifyError(it.message ?: "تعذر تسجيل الخروج") }
            _state.update { it.copy(busy = false) }
        }
    }

    override fun onCleared() {
        BackgroundMessagingService.stop(getApplication())
        leaveCall()
        stopAudio()
        shuttingDown = true
        reconnectJob?.cancel()
        mediaGraceJob?.cancel()
        client.closeSocket()
        super.onCleared()
    }
}
