/*
 * Shows a modal bottom sheet with three tabs (friends, favorites and history) drawn from a
 * PersonalHubState. The only state the sheet holds is the selected tab. Every other change goes
 * out through the callbacks, and the caller is expected to supply a new state. Each tab click also
 * calls onRefresh, so switching tabs asks the caller to reload the data. Room rows are drawn by
 * PersonalRoomRow, and empty sections use EmptyPersonal.
 */
package com.alneto.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alneto.android.data.ChatRoom

/**
 * Tab ids are matched by the when over the selected tab. Any value other than the friends or
 * favorites id falls through to the history branch.
 */
internal const val HUB_TAB_FRIENDS = "friends"

internal const val HUB_TAB_FAVORITES = "favorites"

internal const val HUB_TAB_HISTORY = "history"

/**
 * Reads loading, error, friends, favorites, conversations, recent and favoriteSlugs from the
 * state, and never writes to any of them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonalHubSheet(state: PersonalHubState, initialTab: String = HUB_TAB_FRIENDS, onClose: () -> Unit, onRefresh: () -> Unit, onOpenRoom: (ChatRoom) -> Unit, onToggleFavorite: (String) -> Unit, onDirectChats: () -> Unit, onRequestFriend: (String) -> Unit) {
  // Keyed on initialTab, so a new initialTab from the caller resets the selection. Otherwise the
  // user's chosen tab survives recomposition.
  var tab by remember(initialTab) { mutableStateOf(initialTab) }
  // Swiping the sheet away or tapping outside it calls onClose, just like the close button. The
  // caller has to stop composing the sheet for it to disappear.
  ModalBottomSheet(onDismissRequest = onClose, containerColor = ChatPalette.panel, contentColor = ChatPalette.ink) {
    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { Text("⭐ مساحتي في Chat Live", fontSize = 19.sp, fontWeight = FontWeight.Bold); Text("أصدقاؤك ومفضلاتك ومحادثاتك على كل أجهزتك", color = ChatPalette.muted, fontSize = 11.sp) }
        // Refresh is disabled while state.loading is true. Close is always enabled.
        TextButton(onClick = onRefresh, enabled = !state.loading) { Text("تحديث") }; TextButton(onClick = onClose) { Text("إغلاق") }
      }
      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        // Labels carry live counts, so three friends and no favorites read "(3)" and "(0)".
        // History shows no count.
        listOf(HUB_TAB_FRIENDS to "الأصدقاء (${state.friends.size})", HUB_TAB_FAVORITES to "المفضلة (${state.favorites.size})", HUB_TAB_HISTORY to "السجل").forEach { (id, label) ->
          Button(onClick = { tab = id; onRefresh() }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = if (tab == id) ChatPalette.accent else ChatPalette.raised, contentColor = if (tab == id) ChatPalette.background else ChatPalette.ink), contentPadding = PaddingValues(2.dp, 9.dp)) { Text(label, fontSize = 11.sp, maxLines = 1) }
        }
      }
      // The spinner sits above the list while loading. The list below still renders whatever data
      // the state currently holds.
      if (state.loading) CircularProgressIndicator(Modifier.size(22.dp).align(Alignment.CenterHorizontally), color = ChatPalette.accent, strokeWidth = 2.dp)
      // A non-null error is shown whether or not loading is true.
      state.error?.let { Text(it, color = ChatPalette.danger, fontSize = 12.sp) }
      // The list's height is capped at 550dp, so longer content scrolls inside the sheet rather
      // than stretching it.
      LazyColumn(Modifier.fillMaxWidth().heightIn(max = 550.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (tab) {
          HUB_TAB_FRIENDS -> {
            item { Text("تُضاف الصداقة تلقائيًا عند إرسال طلب محادثة خاصة متبادلة، أو برمز صداقة حصري.", color = ChatPalette.muted, fontSize = 10.sp) }
            // The placeholder is added only for an empty list. The items call that follows then
            // contributes nothing.
            if (state.friends.isEmpty()) item { EmptyPersonal("لا توجد صداقات مكتملة بعد.") }
            // The button opens the conversation whose slug matches friend.room, or sends a
            // request with friend.key when none exists. The label uses the same match. Friend keys
            // must be unique, because LazyColumn rejects duplicate item keys.
            items(state.friends, key = { it.key }) { friend -> Row(Modifier.fillMaxWidth().background(ChatPalette.raised, RoundedCornerShape(12.dp)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(friend.displayName, fontSize = 12.sp, fontWeight = FontWeight.SemiBold); Text(if (friend.relationship == "friend") "صداقة مؤكدة" else "اسم مميز في المحادثات الخاصة", color = ChatPalette.muted, fontSize = 10.sp) }; TextButton({ state.conversations.find { it.slug == friend.room }?.let(onOpenRoom) ?: onRequestFriend(friend.key) }) { Text(if (state.conversations.any { it.slug == friend.room }) "محادثة" else "طلب") } } }
            // This button appears below the friends list whether or not there are any friends.
            item { OutlinedButton(onDirectChats, Modifier.fillMaxWidth()) { Text("فتح شاشة المحادثات الخاصة والطلبات") } }
          }
          HUB_TAB_FAVORITES -> {
            item { Text("الغرف الأخيرة تبقى في السجل وتختفي من المفضلة إلا إذا ثبّتها.", color = ChatPalette.muted, fontSize = 10.sp) }
            if (state.favorites.isEmpty()) item { EmptyPersonal("لا توجد مفضلات بعد.") }
            // Every row here gets favorite = true because the list is already the favorites. The
            // star passes the room's slug to onToggleFavorite.
            items(state.favorites, key = { it.slug }) { room -> PersonalRoomRow(room, true, onOpenRoom, onToggleFavorite) }
          }
          else -> {
            item { Text("المحادثات الخاصة والغرف بالاسم الأخير تُحفظ دائمًا لكل مستخدم منفصل، ولا تُلغى باسم جديد إلا يدويًا.", color = ChatPalette.muted, fontSize = 10.sp) }
            // Direct conversations come first. Their keys are prefixed "direct:" and room keys
            // "recent:", so a slug that appears in both lists still yields distinct LazyColumn
            // keys. Each row's star reflects whether its slug is in favoriteSlugs.
            if (state.conversations.isNotEmpty()) { item { Text("المحادثات الخاصة", fontWeight = FontWeight.Bold, fontSize = 12.sp) }; items(state.conversations, key = { "direct:${it.slug}" }) { room -> PersonalRoomRow(room, room.slug in state.favoriteSlugs, onOpenRoom, onToggleFavorite) } }
            item { Text("سجل الغرف", fontWeight = FontWeight.Bold, fontSize = 12.sp) }
            // Rooms with category "direct" are removed from the recent list so they do not repeat
            // the conversations section above.
            val rooms = state.recent.filter { it.category != "direct" }
            // The placeholder needs both lists to be empty. For example, with two conversations
            // and no rooms, the room-history header shows with nothing under it.
            if (rooms.isEmpty() && state.conversations.isEmpty()) item { EmptyPersonal("لا يوجد سجل بعد.") }
            // Slugs within the filtered recent list must be unique, or LazyColumn rejects the
            // duplicate keys.
            items(rooms, key = { "recent:${it.slug}" }) { room -> PersonalRoomRow(room, room.slug in state.favoriteSlugs, onOpenRoom, onToggleFavorite) }
            item { OutlinedButton(onDirectChats, Modifier.fillMaxWidth()) { Text("إدارة كل الرسائل الخاصة") } }
          }
        }
      }
    }
  }
}

/**
 * Draws a full-width muted message on the raised rounded background used by the hub rows. It is
 * internal, so other screens in the module can reuse it.
 */
@Composable internal fun EmptyPersonal(message: String) { Text(message, Modifier.fillMaxWidth().background(ChatPalette.raised, RoundedCornerShape(12.dp)).padding(16.dp), color = ChatPalette.muted, fontSize = 12.sp) }

/**
 * The icon and subtitle depend on whether category equals "direct". Open hands over the whole
 * room, while the star hands over only the slug.
 */
@Composable private fun PersonalRoomRow(room: ChatRoom, favorite: Boolean, onOpen: (ChatRoom) -> Unit, onFavorite: (String) -> Unit) {
  Row(Modifier.fillMaxWidth().background(ChatPalette.raised, RoundedCornerShape(12.dp)).padding(horizontal = 9.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
    Text(if (room.category == "direct") "💬" else "#", color = ChatPalette.accentHover, fontSize = 18.sp)
    Spacer(Modifier.width(8.dp)); Column(Modifier.weight(1f)) { Text(room.title, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis); Text(if (room.category == "direct") "محادثة خاصة" else "غرفة شات", color = ChatPalette.muted, fontSize = 10.sp) }
    // Tapping the star does not flip it in place. The filled or outline star and its colour change
    // only when the caller passes a new favorite flag.
    TextButton({ onOpen(room) }) { Text("فتح") }; TextButton({ onFavorite(room.slug) }) { Text(if (favorite) "★" else "☆", color = if (favorite) ChatPalette.warning else ChatPalette.muted, fontSize = 21.sp) }
  }
}
