package com.alneto.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Throws ClassCastException unless the application is a ChatLiveApplication.
     */
    private val client: ChatClient = (application as ChatLiveApplication).chatClient

    private val mutableDirect = MutableStateFlow(DirectUiState())
    private val mutableCheckout = MutableStateFlow(SubscriptionUiState())
    val checkout: StateFlow<SubscriptionUiState> = mutableCheckout

    fun shareDirectRoom(slug: String) {
        directAction {
            val invite = client.refreshDirectInvite(slug)
            mutableDirect.update {
                it.copy(
                    inviteUrl = invite.optString("inviteUrl"),
                    error = "تم إنشاء رابط جديد؛ الرابط السابق لم يعد صالحًا.",
                )
            }
        }
    }

    fun requestDirectPanel() {
        mutableDirect.update { it.copy(openPanelRequested = true) }
    }

    fun consumeDirectPanelRequest() {
        mutableDirect.update { it.copy(openPanelRequested = false) }
    }

    fun clearDirectLink() {
        mutableDirect.update { it.copy(inviteUrl = null) }
    }

    // Runs the action while the direct state is marked busy, then reloads the direct data.
    private fun directAction(action: suspend () -> Unit) {
        // The busy check runs before the coroutine starts, so a call that arrives while an earlier
        // action is in progress is dropped rather than queued.
        if (mutableDirect.value.busy) return
        viewModelScope.launch {
            mutableDirect.update { it.copy(busy = true, error = null) }
            try {
                action()
            } catch (error: Exception) {
                mutableDirect.update { it.copy(error = error.message ?: "تعذر بدء المحادثة") }
            } finally {
                mutableDirect.update { it.copy(busy = false) }
                // Runs after success and failure alike, so the direct data is reloaded even when
                // the action threw.
                refreshDirect()
            }
        }
    }

    fun loadCheckout() {
        if (mutableCheckout.value.loading || mutableCheckout.value.busy) return
        viewModelScope.launch {
            mutableCheckout.update { it.copy(loading = true, error = null) }
            try {
                val catalog = client.subscriptionCatalog()
                // A failed account lookup becomes a null account, so the catalog still loads and
                // shows. Only a catalog failure sets the error.
                val account = runCatching { client.subscriptionAccount() }.getOrNull()
                mutableCheckout.update { it.copy(loading = false, catalog = catalog, account = account) }
            } catch (error: Exception) {
                mutableCheckout.update { it.copy(loading = false, error = error.message ?: "تعذر تحميل الاشتراكات") }
            }
        }
    }

}
