package com.alneto.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import com.alneto.android.data.ChatRoom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val client: ChatClient
    private val mutableState: MutableStateFlow<ChatUiState>
    val state: StateFlow<ChatUiState>

    fun createRoom(title: String, description: String, kind: String, joinPolicy: String, password: String?) {
        val account = mutableState.value.account
        if (account == null) {
            notifyError("إنشاء الغرف متاح للحساب المسجل فقط")
            return
        }
        // Only the title's length is checked after trimming, but the untrimmed title is sent, so "
        // ab  " is rejected as 2 characters.
        if (title.trim().length !in 3..64 || description.length > 240) {
            notifyError("اسم الغرفة مطلوب (3–64 حرفًا)، والوصف لا يتجاوز 240 حرفًا")
            return
        }
        viewModelScope.launch {
            mutableState.update { it.copy(working = true) }
            val result = runCatching { client.createRoom(title, description, kind, joinPolicy, password) }
            // Drops any listed room with the same slug before appending, so the list never holds
            // two entries for one slug and the new room ends up last.
            result.onSuccess { room ->
                mutableState.update { it.copy(rooms = it.rooms.filterNot { r -> r.slug == room.slug } + room) }
                selectRoom(room.slug)
            }.onFailure { error -> notifyError(error.message ?: "تعذّر إنشاء الغرفة") }
            // Runs after both success and failure, so the working flag always clears.
            mutableState.update { it.copy(working = false) }
        }
    }

    fun unlockRoom(room: ChatRoom, password: String) {
        // Rooms not using password access return silently, with no error.
        if (room.access != "password") return
        viewModelScope.launch {
            mutableState.update { it.copy(working = true) }
            runCatching { client.unlockRoom(room.slug, password) }
                .onSuccess { unlocked ->
                    mutableState.update {
                        // Swaps in the server's copy by slug and keeps list order.
                        it.copy(rooms = it.rooms.map { room -> if (room.slug == unlocked.slug) unlocked else room })
                    }
                    selectRoom(unlocked.slug)
                }.onFailure { notifyError(it.message ?: "كلمة المرور غير صحيحة") }
            mutableState.update { it.copy(working = false) }
        }
    }

    fun requestRoomAccess(room: ChatRoom, reason: String = "") {
        // Skips a repeat request while one is pending.
        if (!room.canRequest || room.requestStatus == "pending") return
        viewModelScope.launch {
            mutableState.update { it.copy(working = true) }
            runCatching { client.requestRoomAccess(room.slug, reason) }
                .onSuccess { requestStatus ->
                    mutableState.update {
                        it.copy(rooms = it.rooms.map { listed ->
                            if (listed.slug == room.slug) listed.copy(requestStatus = requestStatus) else listed
                        })
                    }
                    notifyError("طلب الانضمام قيد المراجعة")
                }.onFailure { notifyError(it.message ?: "تعذّر إرسال طلب الانضمام") }
            mutableState.update { it.copy(working = false) }
        }
    }

}
