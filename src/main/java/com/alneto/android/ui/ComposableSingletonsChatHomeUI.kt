/*
 * Holds fixed Compose content for a chat home screen: short text labels for row-scoped slots and
 * items for a lazy list. Each lambda is built once as a property of this object, so every caller
 * gets the same instance instead of a new one per recomposition.
 */
package com.alneto.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsChatHomeUI {
  val newConversationLabel: @Composable() (RowScope.() -> Unit) = {
    Text("إنشاء محادثة خاصة أو طلب مراسلة", fontSize = 13.sp)
  }

  val exploreRoomsLabel: @Composable() (RowScope.() -> Unit) = {
    Text("بحث واستكشاف الغرف", fontSize = 13.sp)
  }

  /**
   * The LazyItemScope receiver means this can only be passed as item content of a lazy list; its
   * text colour comes from ChatPalette.ink.
   */
  val personalSpaceTitle: @Composable() (LazyItemScope.() -> Unit) = {
    Text("📌 مساحتك", modifier = Modifier.padding(top = 8.dp), color = ChatPalette.ink, fontSize = 15.sp,
        fontWeight = FontWeight.Bold)
  }

  /**
   * Adds a fixed 12.dp vertical gap between list sections.
   */
  val sectionSpacer: @Composable() (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(12.dp))
  }
}
