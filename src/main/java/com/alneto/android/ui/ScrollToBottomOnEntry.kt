/*
 * Suspend effect that animates the chat list to its newest message, then zeroes the
 * unread-while-reading counter.
 */
package com.alneto.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToBottomOnEntry(
    private val state: ChatUiState,
    private val listState: LazyListState,
    private val unreadWhileReadingState: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no messages lastIndex would be -1, so both the scroll and the reset are skipped.
        if (state.messages.isNotEmpty()) {
            listState.animateScrollToItem(state.messages.lastIndex)
            // Runs only after the animated scroll returns; e.g. 5 messages scroll to index 4, then
            // the counter becomes 0.
            unreadWhileReadingState.intValue = 0
        }
    }
}
