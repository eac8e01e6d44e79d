package com.alneto.android.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import com.alneto.android.data.ChatRoom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RoomClickAction(
    private val room: ChatRoom,
    private val selectRoom: (String) -> Unit,
    private val scope: CoroutineScope,
    private val pendingAccessRoom: MutableState<ChatRoom?>,
    private val drawer: DrawerState,
) : () -> Unit {
    override fun invoke() {
        // Rooms the user cannot join yet are held for an access request instead of being opened
        if (room.canJoin) {
            // Rooms are selected by slug only.
            selectRoom(room.slug)
        } else {
            pendingAccessRoom.value = room
        }
        // The drawer closes in both branches, and because close() suspends it runs in a launched
        // coroutine.
        scope.launch { drawer.close() }
    }
}
