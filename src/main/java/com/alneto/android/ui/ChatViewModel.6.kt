package com.alneto.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import com.alneto.android.data.ChatPushTransport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(app: Application) : AndroidViewModel(app) {
    private val client = ChatClient(app.applicationContext)
    private val mutableState = MutableStateFlow(ChatUiState(loading = true, historyLoading = true))
    val state: StateFlow<ChatUiState> = mutableState

    private var accountBeforeAddSlot: String? = null

    // تبديل لحساب محفوظ مختلف: ألغِ تسجيل الجهاز على الحساب نفسه
    // الأؤلى، ثم غيّر الجلسة وأعد جلب الهوية وإعادة الدخول للمحادثة العامة.
    fun switchSavedAccount(slot: String) {
        if (mutableState.value.busy) return
        viewModelScope.launch {
            mutableState.update { it.copy(busy = true, error = null) }
            // Unregister runs before the session changes, so it acts on the account being left;
            // its failure is ignored so switching still goes ahead.
            runCatching {
                ChatPushTransport.unregister(client, getApplication())
            }
            runCatching {
                client.switchSavedAccount(slot)
            }.onSuccess { sessionId ->
                resetIdentityUi()
                val info = client.accountInfo()
                // A null account info starts the chat; only an explicit unverified email stops it
                // and asks for verification.
                if (info != null && !info.optBoolean("emailVerified")) {
                    val needEmail = info.optString("email")
                    // A blank email is stored as null.
                    mutableState.update { it.copy(loading = false, email = needEmail.ifBlank { null }) }
                } else {
                    startChat(sessionId)
                }
                refreshSavedAccounts()
            }.onFailure { error ->
                notifyError(error.message ?: "انتهت جلسة هذا الحساب، سجل الدخول من جديد")
            }
            // Runs after success or failure alike, so busy and loading are always cleared.
            mutableState.update { it.copy(loading = false, busy = false) }
        }
    }

    // إضافة حساب إضافي: احفظ الحساب النشط الحالي، ألغِ تسجيل الجهاز عليه،
    // ثم ابدأ إدخال حساب جديد.
    fun addAnotherAccount() {
        if (mutableState.value.busy || mutableState.value.addingAccount) return
        viewModelScope.launch {
            // Null when no saved account is marked active.
            accountBeforeAddSlot = mutableState.value.savedAccounts
                .firstOrNull { it.active }?.slot
            runCatching {
                ChatPushTransport.unregister(client, getApplication())
            }
            resetIdentityUi()
            mutableState.update { it.copy(loading = false, historyLoading = false, addingAccount = true) }
            refreshSavedAccounts()
        }
    }

}
