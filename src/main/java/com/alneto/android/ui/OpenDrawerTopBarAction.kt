/*
 * Suspend callback that opens the held drawer; behaves the same as the other drawer-opening
 * callbacks.
 */
package com.alneto.android.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class OpenDrawerTopBarAction(
    private val drawer: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // open() suspends until the drawer finishes opening.
        drawer.open()
    }
}
