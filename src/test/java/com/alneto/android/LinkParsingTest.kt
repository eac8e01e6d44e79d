package com.alneto.android

import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.alneto.android.ui.ChatViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** MainActivity's link rules beyond J3: paths without a slug or token, bad slugs, and the notification extras. */
class LinkParsingTest : AppHarness() {
    private val viewModel get() = ViewModelProvider(app.activity)[ChatViewModel::class.java]

    @Test fun linksWithoutSlugOrTokenQueueNothingAndExtrasRequestPanels() {
        app.restart(link("https://rooms.example/ar/room?call=0").putExtra("chatlive_open_direct", true))
        val vm = viewModel
        assertTrue(vm.direct.value.openPanelRequested)
        assertFalse(vm.callOpenRequested.value)
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnNewIntent(app.activity, link("https://web.example/j").putExtra("chatlive_open_call", true))
        assertTrue(vm.callOpenRequested.value)
        instrumentation.callActivityOnNewIntent(app.activity, link("https://rooms.example/ar/room/Coffee"))
        signInAsGuest("Sara")
        waitUntil { vm.state.value.loggedIn }
        assertEquals("", vm.state.value.currentRoom)
    }
}
