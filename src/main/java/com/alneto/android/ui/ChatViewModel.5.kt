package com.alneto.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import com.alneto.android.data.SubscriptionRules
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val client = ChatClient()
    internal val media = NativeRoomCall(application, viewModelScope) { payload ->
        client.sendJson(payload)
    }
    private val mutableState = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()
    /**
     * Starts busy, so submit, status checks and reset are all ignored until busy becomes false.
     */
    private val mutableCheckout = MutableStateFlow(SubscriptionUiState(busy = true))
    private var mediaRecoveryRoom: String? = null
    private var mediaGraceJob: Job? = null

    fun submitCheckout(
        email: String,
        plan: String,
        period: String,
        transactionReference: String,
        paid: Boolean,
    ) {
        val snapshot = mutableCheckout.value
        // Blocks a second submission while a claim is still being sent.
        if (snapshot.busy) return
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
        // With no catalog or payment method, this returns without setting an error.
        val selectedMethod = catalog?.method ?: return
        viewModelScope.launch {
            mutableCheckout.update { it.copy(busy = true, error = null) }
            try {
                val claim = client.submitSubscriptionClaim(email, plan, period, selectedMethod.id, transactionReference)
                mutableCheckout.update {
                    it.copy(
                        busy = false,
                        claim = claim,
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

    fun startNewCheckout() {
        // Refused while busy, so a request still in flight cannot refill a form that was just
        // cleared.
        if (mutableCheckout.value.busy) return
        mutableCheckout.update {
            it.copy(
                claim = null,
                submittedEmail = "",
                claimLookup = null,
                error = null,
            )
        }
    }

    internal fun preserveCallDuringSignalingDrop() {
        val current = media.state.value
        val room = current.room
        if (!current.active || room == null) return
        // A repeated drop in the same room keeps the running timer, so each drop does not push the
        // 30-second deadline back.
        if (mediaRecoveryRoom == room && mediaGraceJob?.isActive == true) return
        mediaRecoveryRoom = room
        media.signalInterrupted()
        mediaGraceJob?.cancel()
        // Ends the call if signaling has not recovered within 30 seconds.
        mediaGraceJob = viewModelScope.launch {
            delay(30_000L)
            // Clearing mediaRecoveryRoom on rejoin, or a room change, stops this from ending a
            // call that has recovered.
            if (mediaRecoveryRoom == room && media.state.value.room == room) {
                leaveCall()
                notifyError("انقطع الاتصال لمدة 30 ثانية، وتم إيقاف المكالمة لحماية الخصوصية")
            }
        }
    }

    private fun restoreMediaAfterRoomRejoin(room: String) {
        // Acts only for the room under recovery, while the call is still active and the socket is
        // connected.
        if (mediaRecoveryRoom != room || !media.state.value.active || !mutableState.value.connected) return
        val current = media.state.value
        // Cleared before sending so the grace timer cannot end the call being restored.
        mediaRecoveryRoom = null
        mediaGraceJob?.cancel()
        mediaGraceJob = null
        media.prepareForSocketRecovery()
        val payload = JSONObject()
            .put("type", "call-join")
            .put("room", room)
            .put("listenOnly", current.listeningOnly)
            .put("hasVideo", current.cameraEnabled || current.screenSharing)
            .put("screenSharing", current.screenSharing)
            .put("micEnabled", current.micEnabled)
        val sent = client.sendJson(payload)
        // If the rejoin message cannot be sent, the call is ended rather than left half-joined.
        if (!sent) {
            leaveCall()
            notifyError("تعذرت استعادة المكالمة، حاول الانضمام مرة أخرى")
        }
    }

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

}
