package com.alneto.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val mutableState = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()

    private val client = ChatClient()
    private var identityEpoch = 0L
    private var pendingInvite: String? = null
    private var reconnectAttempt = 0
    private var reconnectJob: Job? = null
    private var shuttingDown = false

    fun openInvite(token: String?) {
        // Accepts only 32 letters, digits, underscores or hyphens; null or anything else is
        // ignored.
        if (token == null || !token.matches(Regex("[A-Za-z0-9_-]{32}"))) return
        pendingInvite = token
        // When logged out, the token stays in pendingInvite and no join is attempted.
        if (!mutableState.value.loggedIn) return
        viewModelScope.launch {
            pendingInvite = null
            runCatching { client.joinDirectInvite(token) }
                .onSuccess { room -> refreshRooms(); selectRoom(room.slug) }
                .onFailure { notifyError(it.message ?: "\u0631\u0627\u0628\u0637 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d") }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            runCatching {
                refreshRooms()
                val room = mutableState.value.currentRoom
                val messages = if (room.isBlank()) emptyList() else client.messages(room)
                // The selected room may change while messages load, so results apply only if it is
                // still that room.
                if (room.isNotBlank() && mutableState.value.currentRoom == room) {
                    mutableState.update { it.copy(messages = messages) }
                    loadImagePreviews(messages)
                }
            }.onFailure { notifyError(it.message ?: "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u062a\u062d\u062f\u064a\u062b") }
        }
    }
    private suspend fun refreshRooms() {
        val generation = identityEpoch
        val fetchedRooms = client.rooms()
        // The epoch is read before the suspending fetch; if it changed meanwhile, the rooms belong
        // to an earlier identity and are dropped.
        if (generation != identityEpoch) return
        // Keep the currently selected room at the front, merge in the fetched rooms,
        // drop duplicate slugs and cap the list at 30 entries.
        mutableState.update { current ->
            val selectedRoom = current.rooms.filter { it.slug == current.currentRoom }
            // The selected room wins on a duplicate slug: selected a, fetched [b, a, c] gives [a,
            // b, c].
            current.copy(rooms = (selectedRoom + fetchedRooms).distinctBy { it.slug }.take(30))
        }
    }

    private fun connect() {
        if (shuttingDown || !mutableState.value.loggedIn) return
        // Captured once, so callbacks from this connection carry the epoch it was opened under.
        val epoch = identityEpoch
        client.connect(
            onData = { data -> viewModelScope.launch { handleConnectData(epoch, data) } },
            onConnectedChange = { connected -> viewModelScope.launch { handleOnlineChange(epoch, connected) } },
        )
    }

    private fun scheduleReconnect() {
        // At most one reconnect waits at a time; later calls are ignored.
        if (reconnectJob?.isActive == true) return
        reconnectJob = viewModelScope.launch {
            // Each try takes the next index, so the delay grows with earlier tries; a manual retry
            // resets it to 0.
            val attempt = reconnectAttempt++
            delay(reconnectDelayMs(attempt))
            if (mutableState.value.loggedIn && !mutableState.value.connected && !shuttingDown) connect()
        }
    }

    fun retryConnection() {
        if (shuttingDown || !mutableState.value.loggedIn || mutableState.value.connected) return
        // Cancels any waiting reconnect so it cannot call connect a second time.
        reconnectJob?.cancel()
        reconnectAttempt = 0
        connect()
    }
}
