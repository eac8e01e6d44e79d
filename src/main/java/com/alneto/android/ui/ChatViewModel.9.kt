package com.alneto.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    val client = ChatClient(application.applicationContext)
    private val mutableState = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()

    fun register(email: String, nickname: String, password: String) {
        // Only the trimmed nickname length is checked; the e-mail just needs an "@" and the
        // password at least 8 characters.
        if (!email.contains("@") || nickname.trim().length < 2 || password.length < 8) {
            notifyError("أدخل اسمًا وبريدًا صحيحًا وكلمة مرور من 8 أحرف على الأقل")
            return
        }
        viewModelScope.launch {
            // Clears the previous error so a stale message doesn't stay up during the new request.
            mutableState.update { it.copy(busy = true, error = null) }
            runCatching { client.register(email, nickname, password) }
                .onSuccess { verified ->
                    // true: the account can be used right away; false: the e-mail must be verified first.
                    if (verified) {
                        startChat(nickname.trim())
                    } else {
                        // Only one pending e-mail is kept: setting verificationEmail clears
                        // otpEmail, and requestOtp does the reverse.
                        mutableState.update { it.copy(verificationEmail = email.trim(), otpEmail = null) }
                    }
                }
                .onFailure { notifyError(it.message ?: "تعذّر إنشاء الحساب") }
            // Runs after either branch, so busy is cleared whether registration succeeded or
            // failed; connecting is reset here as well.
            mutableState.update { it.copy(connecting = false, busy = false) }
        }
    }

    fun verifyEmail(email: String, code: String) {
        // matches() needs the whole code to be exactly six digits, so "12345" or "123456 " is
        // rejected before any network call.
        if (!Regex("[0-9]{6}").matches(code)) {
            notifyError("اكتب كود التحقق المكون من 6 أرقام")
            return
        }
        authenticate { client.verifyEmail(email, code) }
    }

    fun resendVerification() {
        viewModelScope.launch {
            runCatching { client.resendVerification() }
                .onSuccess { notifyError("تم طلب إرسال كود تحقق جديد إلى بريدك") }
                .onFailure { notifyError(it.message ?: "تعذّر إرسال الكود") }
        }
    }

    fun requestOtp(email: String) {
        if (!email.contains("@")) {
            notifyError("اكتب بريدًا إلكترونيًا صحيحًا")
            return
        }
        viewModelScope.launch {
            mutableState.update { it.copy(busy = true, error = null) }
            runCatching { client.requestOtp(email) }
                .onSuccess {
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

    fun returnToLogin() {
        // Clearing both e-mails leaves no pending verification or OTP step.
        mutableState.update { it.copy(verificationEmail = null, otpEmail = null) }
    }

}
