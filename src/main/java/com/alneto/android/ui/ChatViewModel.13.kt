package com.alneto.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import com.alneto.android.data.ChatMessage
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The token is passed as a lambda, so the client reads its current value on each use rather
     * than once here.
     */
    private val client = ChatClient(application.applicationContext, ::update, ::onEffectEvent) { mediaAccessToken }
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    // Only messages of the current user in the open room can be deleted.
    fun deleteOwnMessage(message: ChatMessage) {
        if (message.room != _state.value.currentRoom || !message.mine) return
        viewModelScope.launch {
            val result = runCatching {
                client.deleteOwnMessage(message.room, message.id)
            }
            if (result.isSuccess) {
                // The message is removed locally only after the server delete succeeds. Every
                // entry with that id is dropped.
                _state.update { current ->
                    current.copy(messages = current.messages.filterNot { item -> item.id == message.id })
                }
            }
            result.exceptionOrNull()?.let { error ->
                notifyError(error.message ?: "انتهت مهلة حذف الرسالة")
            }
        }
    }

    fun updateProfile(
        nickname: String,
        bio: String,
        gender: String,
        allowsPrivate: Boolean
    ) {
        if (_state.value.account == null) {
            notifyError("الملف الشخصي متاح للحساب المسجل فقط")
            return
        }
        // Nickname length is counted after trimming, e.g. " a " has length 1 and is rejected. Bio
        // length is counted untrimmed. Gender must be one of three exact lowercase values.
        if (nickname.trim().length !in 2..40 || bio.length > 480 || gender !in listOf("male", "female", "unspecified")) {
            notifyError("تحقق من الاسم والنبذة والبيانات")
            return
        }

        viewModelScope.launch {
            _state.update { current -> current.copy(isLoading = true) }
            val result = runCatching {
                client.updateProfile(nickname, bio, gender, allowsPrivate)
            }
            if (result.isSuccess) {
                val profile = result.getOrThrow()
                // Compared before the state update below; afterwards the state always holds the
                // new nickname, so the check would never be true.
                val nicknameChanged = _state.value.nickname != profile.optString("nickname")
                _state.update { current ->
                    current.copy(nickname = profile.optString("nickname"), account = profile)
                }
                // A new nickname needs a fresh connection.
                if (nicknameChanged) connect()
            }
            result.exceptionOrNull()?.let { error ->
                notifyError(error.message ?: "تعذّر حفظ الملف الشخصي")
            }
            // Runs after both success and failure, because runCatching keeps errors from leaving
            // the coroutine early.
            _state.update { current -> current.copy(isLoading = false) }
        }
    }

    fun changePassword(current: String, next: String) {
        // The current password only has to be non-blank. The new one needs at least 8 characters.
        if (current.isBlank() || next.length < 8) {
            notifyError("اكتب كلمة المرور الحالية والجديدة (8 أحرف على الأقل)")
            return
        }

        viewModelScope.launch {
            _state.update { state -> state.copy(isLoading = true) }
            val result = runCatching {
                client.changePassword(current, next)
            }
            if (result.isSuccess) {
                notifyError("تم تغيير كلمة المرور بنجاح")
            }
            result.exceptionOrNull()?.let { error ->
                notifyError(error.message ?: "تعذّر تغيير كلمة المرور")
            }
            _state.update { state -> state.copy(isLoading = false) }
        }
    }

}
