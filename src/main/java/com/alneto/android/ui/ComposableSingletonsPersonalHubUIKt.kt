/*
 * Keeps fixed Arabic text and empty-state content as composable lambdas stored in vals of one
 * singleton object. Callers can pass the same lambda instance each time rather than building a new
 * one on every recomposition. The RowScope lambdas fill row-style content slots. The LazyItemScope
 * lambdas serve as lazy-list items: section titles, subtitles and placeholders built with
 * EmptyPersonal.
 */
package com.alneto.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the personal hub screen.
object ComposableSingletonsPersonalHubUIKt {

    /**
     * A RowScope receiver means these lambdas can only run inside a row-scoped content slot. The
     * four short labels share the cyan color and vary only in size, 12sp here and 11sp for the
     * rest.
     */
    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Text(text = "تحديث", color = ChatPalette.cyan, fontSize = 12.sp)
    }

    internal val chatLabel: @Composable RowScope.() -> Unit = {
        Text(text = "محادثة", color = ChatPalette.cyan, fontSize = 11.sp)
    }

    internal val messageLabel: @Composable RowScope.() -> Unit = {
        Text(text = "مراسلة", color = ChatPalette.cyan, fontSize = 11.sp)
    }

    internal val openLabel: @Composable RowScope.() -> Unit = {
        Text(text = "فتح", color = ChatPalette.cyan, fontSize = 11.sp)
    }

    /**
     * This label, allConversationsLabel and closeLabel pass no color, so Text uses whatever
     * content color its container provides.
     */
    internal val viewRequestsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "عرض طلبات المراسلة والتواصل مع الآخرين", fontSize = 12.sp)
    }

    internal val allConversationsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "جميع المحادثات الخاصة وطلبات المراسلة", fontSize = 12.sp)
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "إغلاق", fontSize = 12.sp)
    }

    /**
     * A LazyItemScope receiver means this runs as the content of a lazy-list item. Each empty
     * state hands one fixed message to EmptyPersonal.
     */
    internal val historyEmpty: @Composable LazyItemScope.() -> Unit = {
        EmptyPersonal("لا يوجد سجل بعد. الغرف الجديدة تظهر هنا بعد دخولك إليها.")
    }

    internal val favoritesEmpty: @Composable LazyItemScope.() -> Unit = {
        EmptyPersonal("لم تحفظ أي غرفة بعد. افتح غرفة واضغط النجمة لإضافتها هنا.")
    }

    internal val friendsSubtitle: @Composable LazyItemScope.() -> Unit = {
        Text(text = "الأصدقاء الذين وافقتم على محادثة خاصة معًا", color = ChatPalette.muted, fontSize = 11.sp)
    }

    internal val friendsEmpty: @Composable LazyItemScope.() -> Unit = {
        EmptyPersonal("لا يوجد أصدقاء محفوظون بعد. ابدأ محادثة مع شخص ووافقوا عليها لتظهر جهة الاتصال هنا.")
    }

    /**
     * Section titles are bold at 13sp, two steps above the 11sp muted subtitles.
     */
    internal val visitedRoomsTitle: @Composable LazyItemScope.() -> Unit = {
        Text(text = "🕘 الغرف التي زرتها", color = ChatPalette.cyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    internal val pastConversationsTitle: @Composable LazyItemScope.() -> Unit = {
        Text(text = "💬 محادثات خاصة سابقة", color = ChatPalette.cyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    internal val historySubtitle: @Composable LazyItemScope.() -> Unit = {
        Text(text = "المحادثات السابقة والغرف التي زرتها مؤخرًا", color = ChatPalette.muted, fontSize = 11.sp)
    }

    internal val favoritesSubtitle: @Composable LazyItemScope.() -> Unit = {
        Text(text = "الغرف التي حفظتها، متزامنة مع حسابك", color = ChatPalette.muted, fontSize = 11.sp)
    }
}
