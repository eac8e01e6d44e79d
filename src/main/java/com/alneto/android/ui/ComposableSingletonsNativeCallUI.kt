/*
 * Keeps two reusable row-scoped text labels for call controls, each created once inside this
 * object.
 */
package com.alneto.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsNativeCallUI {
  val closeLabel: @Composable() (RowScope.() -> Unit) = {
    Text("إغلاق")
  }

  /**
   * Uses ChatPalette.danger at 12.sp, while the close label keeps the default Text style.
   */
  val endCallLabel: @Composable() (RowScope.() -> Unit) = {
    Text("إنهاء المكالمة", color = ChatPalette.danger, fontSize = 12.sp)
  }
}
