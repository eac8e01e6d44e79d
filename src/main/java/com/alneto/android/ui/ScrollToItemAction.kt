/*
 * Suspend callback that animates the list to one index fixed at construction.
 */
package com.alneto.android.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToItemAction(
    private val listState: LazyListState,
    private val at: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the scroll animation ends or the coroutine is cancelled.
        listState.animateScrollToItem(at)
    }
}
