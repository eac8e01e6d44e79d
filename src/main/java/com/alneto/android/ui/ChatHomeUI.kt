/*
 * Renders a scrollable chat home screen that only displays what it is given and forwards taps. It
 * keeps no state of its own. ChatHomeScreen takes a nickname, a connection flag and a
 * pending-request count from the caller, and passes each button's click to one of six callbacks.
 * The layout is a greeting header, two panels with primary actions, and two rows of tile buttons
 * built by HomeAction, all colored from ChatPalette. What any tap does is decided entirely by the
 * caller's lambdas.
 */
package com.alneto.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Recomposes whenever an argument changes, so the caller drives every visible change; for example,
 * requestCount moving from 0 to 3 relabels the requests tile on the next composition.
 */
@Composable
fun ChatHomeScreen(
    nickname: String,
    connected: Boolean,
    requestCount: Int,
    onExplore: () -> Unit,
    onNewConversation: () -> Unit,
    onConversations: () -> Unit,
    onFriends: () -> Unit,
    onFavorites: () -> Unit,
    onRequests: () -> Unit
) {
    // Each item gets 12dp between it and the next, inside 16dp outer padding. The Spacer item adds
    // 4dp of its own, so the gap between the explore panel and the first tile row is 12 + 4 + 12 =
    // 28dp.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(ChatPalette.background),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // take(28) caps the greeting to the nickname's first 28 characters, so a
                // 40-character name shows only 28. An empty nickname leaves just the surrounding
                // text and emoji.
                Text(
                    text = "أهلًا ${nickname.take(28)} \uD83D\uDC4B",
                    color = ChatPalette.ink,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "عاوز تعمل إيه النهارده؟ اختار بنفسك، مفيش غرفة هتتفتح تلقائيًا.",
                    color = ChatPalette.muted,
                    fontSize = 13.sp
                )
                // The single connected flag picks both the status text and its color (success
                // versus warning), so the two can never disagree.
                Text(
                    text = if (connected) "● متصل — تقدر تستقبل رسائل ومكالمات" else "◌ جاري الاتصال بالسيرفر…",
                    color = if (connected) ChatPalette.success else ChatPalette.warning,
                    fontSize = 11.sp
                )
            }
        }
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ChatPalette.panel, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                Text("💬 ابدأ تواصلًا جديدًا", color = ChatPalette.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(
                    "افتح محادثة خاصة برابط، أو تواصل مع شخص متصل بعد موافقته.",
                    color = ChatPalette.muted,
                    fontSize = 12.sp
                )
                // This is the only filled button on the screen. The explore panel below uses an
                // outlined one, so the new-conversation action is the one drawn in the accent
                // color.
                Button(
                    onClick = onNewConversation,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = ChatPalette.accent)
                ) {
                    Text("✨ محادثة جديدة")
                }
            }
        }
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ChatPalette.panel, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                Text("🌍 استكشف غرف الدردشة", color = ChatPalette.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(
                    "ابحث حسب الموضوع واختر الغرفة المناسبة قبل الانضمام إليها.",
                    color = ChatPalette.muted,
                    fontSize = 12.sp
                )
                OutlinedButton(
                    onClick = onExplore,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("🔎 استكشاف الغرف")
                }
            }
        }
        item { Spacer(Modifier.height(4.dp)) }
        item {
            // Both tiles carry weight(1f), so they split the width left after the 8dp gap equally.
            // On a 360dp-wide screen, 360 − 32 padding − 8 = 320dp, giving each tile 160dp.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                HomeAction("🕘", "المحادثات السابقة", onConversations, Modifier.weight(1f))
                HomeAction("👥", "الأصدقاء", onFriends, Modifier.weight(1f))
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                HomeAction("⭐", "الغرف المفضلة", onFavorites, Modifier.weight(1f))
                // The count is shown in the label only when requestCount is above zero. Zero or
                // any negative value falls back to the plain label.
                HomeAction(
                    icon = "🔔",
                    label = if (requestCount > 0) "الطلبات ($requestCount)" else "طلبات المراسلة",
                    onClick = onRequests,
                    modifier = Modifier.weight(1f)
                )
            }
        }
        // This note does not depend on connected or any other argument, so it is shown the same
        // way in every state.
        item {
            Text(
                text = "ℹ️ سيتم تفعيل غرف الدردشة فور توصيل السيرفر.\nالإصدار التجريبي الحالي فيه محادثة خاصة ثابتة عبر Wi-Fi.",
                color = ChatPalette.muted,
                fontSize = 11.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * The caller's modifier comes first and height(73.dp) is appended to it. This keeps the weight set
 * by the Row while fixing every tile to the same height, so tiles with one-line and two-line
 * labels still line up.
 */
@Composable
private fun HomeAction(icon: String, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(73.dp),
        shape = RoundedCornerShape(13.dp),
        contentPadding = PaddingValues(6.dp)
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(icon, fontSize = 20.sp)
            // maxLines = 2 keeps the label within the fixed 73dp tile beneath the 20sp icon. Any
            // longer text is cut off rather than pushing the tile taller.
            Text(label, color = ChatPalette.ink, fontSize = 11.sp, maxLines = 2)
        }
    }
}
