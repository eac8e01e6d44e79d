/*
 * Suspend effect that waits briefly, then scrolls the chat list to its last message unless the
 * jump-to-newest flag is set.
 */
package com.alneto.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ScrollToNewestAfterDelay(
    private val state: ChatUiState,
    private val listState: LazyListState,
    private val showJumpToNewestState: State<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // State is read only after this 180 ms wait; cancellation during it skips the scroll.
        delay(180)
        // Scrolls only if the flag is false and messages exist; e.g. 3 messages target index 2.
        if (!showJumpToNewestState.value && state.messages.isNotEmpty()) {
            listState.animateScrollToItem(state.messages.lastIndex)
        }
    }
}
