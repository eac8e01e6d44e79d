package com.alneto.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import com.alneto.android.data.ChatPushTransport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private var accountBeforeAddSlot: String? = null
    private val client = ChatClient(application)
    private val mutableState = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()

    fun cancelAddAccount() {
        if (!mutableState.value.addingAccount) return
        viewModelScope.launch {
            mutableState.update { it.copy(busy = true) }
            // Go back to the account that was active before the add flow started,
            // or to the stored nickname when there was none.
            val restoredSlot = accountBeforeAddSlot
            // Any exception from switching or restoring becomes null, which sends control to the
            // else branch instead of leaving busy set.
            val restored = runCatching {
                if (restoredSlot != null) {
                    client.switchSavedAccount(restoredSlot)
                } else {
                    client.restoreNickname()
                }
            }.getOrNull()
            val account = client.accountInfo()
            // The restored account is used only when there is no account info or its email is
            // verified; a failed restore or an unverified email closes the add flow without
            // starting chat.
            if (restored != null && (account == null || account.optBoolean("emailVerified"))) {
                resetIdentityUi()
                startChat(restored)
            } else {
                mutableState.update {
                    it.copy(
                        profileError = account?.optString("email")?.takeIf(String::isNotBlank),
                        addingAccount = false,
                        accountRegisterAfterEmail = false,
                    )
                }
            }
            // Cleared on both paths so a later add flow cannot restore a stale slot.
            accountBeforeAddSlot = null
            mutableState.update { it.copy(busy = false) }
            refreshSavedAccounts()
        }
    }

    fun removeSavedAccount(slot: String) {
        if (mutableState.value.busy) return
        viewModelScope.launch {
            mutableState.update { it.copy(busy = true) }
            runCatching {
                // Read from the list before removal, because the active account's push
                // registration must be dropped while the client still holds it.
                val removingActive = mutableState.value.savedAccounts.any { it.slot == slot && it.active }
                if (removingActive) {
                    // Push registration failures must not block the removal.
                    runCatching {
                        ChatPushTransport.unregister(client, getApplication<Application>())
                    }
                }
                client.removeSavedAccount(slot)
            }.onSuccess { currentRemoved ->
                if (currentRemoved) {
                    resetIdentityUi()
                    mutableState.update { it.copy(joined = false, addingAccount = false) }
                }
                refreshSavedAccounts()
            }.onFailure { error ->
                notifyError(error.message ?: "تعذر إزالة الحساب")
            }
            // Runs after success and failure alike, so busy never stays set.
            mutableState.update { it.copy(busy = false) }
        }
    }
}
