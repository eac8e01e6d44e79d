/*
 * Renders a bottom sheet for private one-to-one messaging from a DirectUiState snapshot. It has
 * three tabs chosen by string keys: requests (incoming, outgoing and recent history), active
 * rooms, and a new-contact tab that creates invite links and searches people. Locally the sheet
 * holds only the selected tab and the search query. All data comes from state, and every action
 * goes back up through callbacks, so the caller owns loading, refreshing and deciding on requests.
 * Typing triggers a debounced people search, and switching tabs both refreshes and scrolls the
 * shared list back to the top.
 */
package com.alneto.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alneto.android.R
import com.alneto.android.data.ChatRoom
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tab keys are compared by string equality. In the list's when, any value other than the requests
 * or chats key falls through to the new-contact branch, including an unknown initialTab.
 */
const val DIRECT_TAB_REQUESTS = "requests"

const val DIRECT_TAB_CHATS = "chats"

const val DIRECT_TAB_NEW = "new"

/**
 * Maps status and direction to a label. "accepted" and "declined" each have outgoing and
 * non-outgoing wording, and any other status, unknown ones included, reads as pending. Direction
 * is only checked against "outgoing", so every other value gets the incoming wording. Both
 * declined labels contain the word RequestHistoryRow searches for to pick the danger color.
 */
fun requestHistoryLabel(request: DirectRequest): String {
    return when (request.status) {
        "accepted" -> if (request.direction == "outgoing") "وافق على طلبك" else "وافقت على الطلب"
        "declined" -> if (request.direction == "outgoing") "تم رفض طلبك" else "رفضت الطلب"
        else -> "بانتظار الرد"
    }
}

/**
 * Shows the sheet. Each callback is invoked with ids, slugs or keys taken from state rows, and the
 * sheet never changes state itself.
 */
@Composable
internal fun DirectConversationsSheet(
    state: DirectUiState,
    initialTab: String = DIRECT_TAB_REQUESTS,
    onClose: () -> Unit,
    onRefresh: () -> Unit,
    onSearchPeople: (String) -> Unit,
    onCreate: () -> Unit,
    onRequest: (String) -> Unit,
    onDecide: (String, Boolean) -> Unit,
    onOpen: (ChatRoom) -> Unit,
    onInvite: (String) -> Unit,
    onShare: (String) -> Unit
) {
    // Keyed on initialTab, so a caller passing a different initialTab resets the selection.
    // Otherwise the user's tab choice survives recomposition.
    var selectedTab by remember(initialTab) { mutableStateOf(initialTab) }
    var query by remember { mutableStateOf("") }
    // Debounce the people search while the "new" tab is open
    LaunchedEffect(query, selectedTab) {
        // The effect restarts on every query or tab change, cancelling any pending delay.
        // onSearchPeople therefore fires only after 350 ms without a change. Entering the new tab
        // also searches with the current query, even if it is empty, and leaving the tab cancels a
        // pending search.
        if (selectedTab == DIRECT_TAB_NEW) {
            delay(350)
            onSearchPeople(query)
        }
    }
    val listState = rememberLazyListState()
    // All three tabs share one LazyColumn state. Without this reset, a newly selected tab would
    // open at the previous tab's scroll offset. It also runs on first composition.
    LaunchedEffect(selectedTab) { listState.scrollToItem(0) }
    ModalBottomSheet(onDismissRequest = onClose, containerColor = ChatPalette.panel, contentColor = ChatPalette.ink) {
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 15.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(painterResource(R.drawable.cl_room_bell), null, modifier = Modifier.size(25.dp), tint = ChatPalette.accent)
                Spacer(modifier = Modifier.width(9.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("المراسلات الخاصة", fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    Text("طلباتك ومحادثاتك في مكان واحد — بدون حساب إجباري", color = ChatPalette.muted, fontSize = 11.sp)
                }
                // Refresh is disabled only while loading. Tab buttons still call onRefresh
                // regardless of loading.
                TextButton(onClick = onRefresh, enabled = !state.loading) { Text("تحديث") }
                TextButton(onClick = onClose) { Text("إغلاق") }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // Each tab button selects its tab and calls onRefresh, even when that tab is
                // already selected, so tapping the current tab acts as a refresh. The requests
                // label shows state.pendingCount rather than the size of the incoming list.
                listOf(
                    DIRECT_TAB_REQUESTS to "الطلبات (${state.pendingCount})",
                    DIRECT_TAB_CHATS to "محادثاتي",
                    DIRECT_TAB_NEW to "تواصل جديد"
                ).forEach { (tab, label) ->
                    Button(
                        onClick = {
                            selectedTab = tab
                            onRefresh()
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = if (selectedTab == tab) ChatPalette.accent else ChatPalette.raised, contentColor = if (selectedTab == tab) ChatPalette.background else ChatPalette.ink),
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp)
                    ) { Text(label, fontSize = 11.sp, maxLines = 1) }
                }
            }
            HorizontalDivider(color = ChatPalette.hairline)
            // The spinner sits above the list without replacing it, so rows from the previous
            // state stay visible while loading.
            if (state.loading) CircularProgressIndicator(modifier = Modifier.size(22.dp).align(Alignment.CenterHorizontally), color = ChatPalette.accent, strokeWidth = 2.dp)
            state.message?.let { Text(it, modifier = Modifier.fillMaxWidth().background(ChatPalette.raised, RoundedCornerShape(10.dp)).padding(10.dp), color = ChatPalette.cyan, fontSize = 12.sp) }
            // The share button appears only when inviteUrl is non-null and starts with "/j/". The
            // relative path is appended to a fixed web origin before being passed to onShare.
            state.inviteUrl?.takeIf { it.startsWith("/j/") }?.let { url ->
                OutlinedButton(onClick = { onShare("https://web.example$url") }) { Text("مشاركة رابط الدعوة", maxLines = 1) }
            }
            // The height cap keeps the list scrolling inside the sheet instead of growing it
            // without bound.
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 580.dp), state = listState, verticalArrangement = Arrangement.spacedBy(9.dp)) {
                when (selectedTab) {
                    DIRECT_TAB_REQUESTS -> {
                        item { SectionTitle("طلبات تنتظر ردك", "وافق يفتح محادثة خاصة، ورفض يحذف الطلب") }
                        // Section headers are always emitted. An empty list adds a placeholder
                        // item, and items(0) then adds nothing.
                        if (state.incoming.isEmpty()) item { EmptyInboxText("لا توجد طلبات جديدة") }
                        // Rows are emitted by index without keys, so Compose identifies them by
                        // position within the section.
                        items(state.incoming.size) { index ->
                            val request = state.incoming[index]
                            Column(
                                modifier = Modifier.fillMaxWidth().background(ChatPalette.raised, RoundedCornerShape(12.dp)).padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text("${request.nickname} يريد بدء محادثة معك", color = ChatPalette.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                                    // Accept and decline pass the request id with true or false.
                                    // Both are disabled while state.busy is set.
                                    Button(onClick = { onDecide(request.id, true) }, enabled = !state.busy, colors = ButtonDefaults.buttonColors(containerColor = ChatPalette.success)) { Text("موافقة") }
                                    OutlinedButton(onClick = { onDecide(request.id, false) }, enabled = !state.busy) { Text("رفض") }
                                }
                            }
                        }
                        item { SectionTitle("طلباتك", "الطلبات التي أرسلتها") }
                        if (state.outgoing.isEmpty()) item { EmptyInboxText("لم ترسل أي طلب") }
                        items(state.outgoing.size) { index ->
                            val request = state.outgoing[index]
                            // Outgoing rows always show the fixed pending text whatever
                            // request.status holds. Only the recent section uses
                            // requestHistoryLabel.
                            RequestHistoryRow("إلى ${request.nickname}", "بانتظار الموافقة", request.created)
                        }
                        item { SectionTitle("السجل الأخير", "آخر الاستجابات على طلباتك والطلبات التي ترسلها لك") }
                        if (state.recent.isEmpty()) item { EmptyInboxText("لا يوجد سجل بعد") }
                        items(state.recent.size) { index ->
                            val request = state.recent[index]
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                // The name is prefixed by direction using the same rule as
                                // requestHistoryLabel: "outgoing" gets the "to" prefix, and
                                // anything else gets "from".
                                RequestHistoryRow(
                                    "${if (request.direction == "outgoing") "إلى " else "من "}${request.nickname}",
                                    requestHistoryLabel(request),
                                    request.created,
                                    accepted = request.status == "accepted"
                                )
                                if (request.status == "accepted") {
                                    // The open button appears only if some loaded room's slug
                                    // equals request.room. If rooms is empty or has no match, the
                                    // accepted row shows no button. The first matching room is
                                    // used.
                                    state.rooms.firstOrNull { it.slug == request.room }?.let { room ->
                                        TextButton(onClick = { onOpen(room) }) { Text("فتح المحادثة") }
                                    }
                                }
                            }
                        }
                    }
                    DIRECT_TAB_CHATS -> {
                        item { SectionTitle("المحادثات المفعلة", "محادثات 1×1 خاصة") }
                        if (state.rooms.isEmpty()) item { EmptyInboxText("لا توجد محادثات خاصة بعد") }
                        items(state.rooms.size) { index ->
                            val room = state.rooms[index]
                            Row(modifier = Modifier.fillMaxWidth().background(ChatPalette.raised, RoundedCornerShape(12.dp)).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(painterResource(R.drawable.cl_room_shield), null, modifier = Modifier.size(20.dp), tint = ChatPalette.accent)
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(room.title, modifier = Modifier.weight(1f), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                TextButton(onClick = { onOpen(room) }) { Text("فتح") }
                                // Shown only for rooms with canJoin; it sends the room slug, not
                                // the room, to onInvite.
                                if (room.canJoin) { TextButton(onClick = { onInvite(room.slug) }, enabled = !state.busy) { Text("إعادة قبول") } }
                            }
                        }
                    }
                    else -> {
                        // Invite-link creation sits at the top of this tab. onCreate takes no
                        // arguments, so the resulting inviteUrl arrives through state and is shown
                        // by the share button above the list.
                        item {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        ChatPalette.raised,
                                        RoundedCornerShape(13.dp)
                                    )
                                    .padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(9.dp)
                            ) {
                                SectionTitle("محادثة جديدة بالرابط", "أرسل الرابط لشخص على واتساب أو أي وسيلة أخرى")
                                Button(onClick = onCreate, enabled = !state.busy, colors = ButtonDefaults.buttonColors(containerColor = ChatPalette.accent)) { Text("إنشاء رابط دعوة جديد") }
                            }
                        }
                        item {
                            SectionTitle(
                                "الأشخاص المتصلون",
                                "أرسل طلبًا — لن تفتح المحادثة إلا بعد قبول الطرف الآخر"
                            )
                            // Input is truncated to 60 characters, and each accepted change
                            // restarts the debounce effect above.
                            OutlinedTextField(
                                value = query,
                                onValueChange = { query = it.take(60) },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("بحث بالاسم") },
                                singleLine = true
                            )
                        }
                        // Only the first 40 people are rendered; the rest of state.people is
                        // ignored. The empty check uses the truncated list, which is empty exactly
                        // when state.people is.
                        val peopleToShow = state.people.take(40)
                        if (peopleToShow.isEmpty()) item { EmptyInboxText("لا يوجد أشخاص مطابقون حاليًا") }
                        items(peopleToShow.size) { index ->
                            val person = peopleToShow[index]
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(person.nickname, modifier = Modifier.weight(1f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text("● ", color = ChatPalette.success, fontSize = 12.sp)
                                OutlinedButton(
                                    onClick = { onRequest(person.siteKey) },
                                    enabled = !state.busy
                                ) { Text("إرسال طلب") }
                            }
                        }
                    }
                }
                // Trailing space keeps the last row clear of the sheet's bottom edge.
                item { Spacer(modifier = Modifier.height(16.dp)) }
            }
        }
    }
}

/**
 * Header used by every section in all three tabs: a bold title over a smaller muted subtitle.
 */
@Composable
internal fun SectionTitle(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(title, color = ChatPalette.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = ChatPalette.muted, fontSize = 11.sp)
    }
}

/**
 * Muted full-width placeholder shown in place of an empty section.
 */
@Composable
internal fun EmptyInboxText(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
        color = ChatPalette.muted,
        fontSize = 12.sp
    )
}

/**
 * One history row: a name and an optional timestamp on the left, and a colored status on the
 * right. date is read as epoch milliseconds via Date(long).
 */
@Composable
private fun RequestHistoryRow(
    name: String,
    status: String,
    date: Long,
    accepted: Boolean = false
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ChatPalette.raised, RoundedCornerShape(10.dp))
            .padding(11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(name, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // Non-positive dates hide the timestamp line. remember(date) formats only when date
            // changes, using the device's default locale with a day/month hour:minute pattern.
            if (date > 0) Text(
                remember(date) { SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(
                    Date(date)
                ) },
                color = ChatPalette.muted,
                fontSize = 10.sp
            )
        }
        // Color is chosen in order. The accepted flag wins and gives success. Otherwise, text
        // containing the decline word gives danger, so both declined labels match. Anything else,
        // including the fixed outgoing pending text, gives warning.
        Text(status, color = if (accepted) ChatPalette.success else if (status.contains("رفض")) ChatPalette.danger else ChatPalette.warning, fontSize = 11.sp)
    }
}
