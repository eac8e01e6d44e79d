/*
 * Checks how incoming intents reach ChatViewModel. Notification extras raise the direct or call
 * panel request, both at launch and on a new intent, while links without a usable slug or token
 * leave both requests false and no room selected after sign-in.
 */
package com.alneto.android

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.alneto.android.ui.ChatViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** MainActivity's link rules beyond J3: paths without a slug or token, a bad slug, and the notifications' extras. */
class LinkParsingTest : AppHarness() {
    /**
     * A getter, so each read asks the provider for the view model of the current activity.
     */
    private val viewModel get() = ViewModelProvider(app.activity)[ChatViewModel::class.java]
    /**
     * Delivers the intent through the instrumentation's onNewIntent call, the way a running
     * activity receives one.
     */
    private fun deliver(intent: Intent) = InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity, intent)

    @Test fun notificationExtrasRequestPanelsAtLaunchAndLater() {
        app.restart(Intent().putExtra("chatlive_open_direct", true))
        assertTrue(viewModel.direct.value.openPanelRequested)
        assertFalse(viewModel.callOpenRequested.value)
        deliver(Intent().putExtra("chatlive_open_call", true))
        assertTrue(viewModel.callOpenRequested.value)
    }

    @Test fun linksWithoutAValidSlugOrTokenOpenNothing() {
        // call=0 and direct=0 ask for no panel, and the path ends before any slug.
        app.restart(link("https://rooms.example/ar/room?call=0&direct=0"))
        deliver(link("https://web.example/j"))
        deliver(link("https://rooms.example/ar/room/Coffee"))
        val vm = viewModel
        assertFalse(vm.callOpenRequested.value || vm.direct.value.openPanelRequested)
        signInAsGuest("Sara")
        waitUntil { vm.explore.value.rooms.isNotEmpty() }
        assertEquals("", vm.state.value.currentRoom)
    }
}
