/*
 * Suspend callback that closes the held drawer when invoked within a coroutine scope.
 */
package com.alneto.android.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class CloseDrawerAction(
    private val drawer: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // close() suspends until the drawer finishes closing.
        drawer.close()
    }
}
