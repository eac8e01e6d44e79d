/*
 * Checks the first screen: the username field is filled with a server-suggested guest name,
 * signing in as guest greets that name, and after app.restart the saved session opens the chat
 * directly with no sign-in button.
 */
package com.alneto.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** J1: the sign-in screen with the server's guest name; a saved session goes straight into the chat. */
class StartTest : AppHarness() {
    @Test fun startsOnSignInWithSuggestedNameThenResumesSavedSession() {
        val field = hasSetTextAction() and hasText("اسم المستخدم")
        // The field is first matched by its label, then by an edit text containing the guest
        // prefix, which only appears once the server's suggestion arrives.
        waitUntil { compose.onAllNodes(field and hasText("زائر", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val suggested = compose.onNode(field).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        // The suggestion must be the guest prefix followed by exactly four digits.
        assertTrue(suggested, Regex("زائر\\d{4}").matches(suggested))
        click("دخول كضيف")
        waitFor("أهلًا $suggested", substring = true)

        app.restart()
        waitFor("أهلًا $suggested", substring = true)
        assertFalse(shown("دخول كضيف"))
    }
}
