package com.alneto.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The backtick names below break property naming rules; this silences that warning.
 */
@Suppress("PrivatePropertyName")
internal object `ComposableSingletons$MainActivityKt` {
  /**
   * Label of the button that unlocks the app with biometrics or the device lock.
   */
  internal val `lambda$1050512627`: @Composable (RowScope.() -> Unit) = { Text(text = "فتح بالبصمة أو قفل الجهاز") }
}
