/*
 * Closes the held drawer; invoke suspends, so call it from a coroutine.
 */
package com.alneto.android.ui

import androidx.compose.material3.DrawerState

internal class CloseDrawerAction6(
    private val drawer: DrawerState,
) {
    suspend operator fun invoke() = drawer.close()
}
