package com.alneto.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$MainActivityKt` {
  /**
   * Label of the button that unlocks the app with biometrics or the device lock.
   */
  internal val unlockLabel: @Composable (RowScope.() -> Unit) = { Text(text = "فتح بالبصمة أو قفل الجهاز") }
}
