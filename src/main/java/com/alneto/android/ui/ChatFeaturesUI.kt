/*
 * Bottom sheets and a dialog for the chat screen: actions on one message, a check of a finished
 * voice recording, a private thread with one member, and a search over a room's members and
 * messages. None of them changes data itself. Each reports choices through the callbacks it is
 * given and leaves the changes to the caller. Only the private thread and the search keep their
 * own state, which is the text being typed. Dismissal always goes through the supplied callback,
 * so the caller decides when a sheet stops being composed.
 */
package com.alneto.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alneto.android.data.ChatMember
import com.alneto.android.data.ChatMessage
import com.alneto.android.data.PrivateMessage
import com.alneto.android.ui.`ComposableSingletons$ChatFeaturesUIKt` as F

/**
 * Actions on one message: a reaction, reply, copy, open its attachment, delete it when it is one's
 * own. Each action also closes the sheet.
 */
@Composable
internal fun MessageActionsSheet(message: ChatMessage, onReply: () -> Unit, onOpenAttachment: () -> Unit, onDelete: () -> Unit, onReact: (String) -> Unit, onDismiss: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // act takes an action and builds a new lambda that runs the action and then onDismiss. It does
    // not run anything itself. For example, act(onReply) yields a click handler that first starts
    // the reply and then closes the sheet.
    val act = { action: () -> Unit -> { action(); onDismiss() } }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ChatPalette.panel) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp)) {
            // The header shows the body cut to two lines with an ellipsis. The copy action below
            // still copies the whole body.
            Text(message.body, color = ChatPalette.muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
                // The six reaction emojis are fixed here. Each button passes its own emoji string
                // to onReact and then dismisses the sheet.
                listOf("👍", "❤️", "😂", "😮", "😢", "👏").forEach { emoji -> TextButton(act { onReact(emoji) }) { Text(emoji, fontSize = 20.sp) } }
            }
            TextButton(act(onReply), Modifier.fillMaxWidth(), content = F.replyRow)
            // Copy is offered only when the body has non-blank text, so a message that is only an
            // attachment has no copy entry.
            if (message.body.isNotBlank()) TextButton(act { clipboard.setText(AnnotatedString(message.body)) }, Modifier.fillMaxWidth(), content = F.copyTextRow)
            // The attachment entry appears only when mediaId is non-null.
            if (message.mediaId != null) TextButton(act(onOpenAttachment), Modifier.fillMaxWidth(), content = F.openAttachmentRow)
            // Delete is offered only on the user's own messages. ChatLiveApp routes it to a
            // confirmation dialog rather than deleting at once.
            if (message.mine) TextButton(act(onDelete), Modifier.fillMaxWidth(), content = F.deleteMessageRow)
            // Close calls onDismiss directly and not through act, because there is no action to
            // run first.
            TextButton(onDismiss, Modifier.align(Alignment.End), content = F.closeLabel)
        }
    }
}

/**
 * Shown after a recording stops: send it, or drop the file and record again.
 */
@Composable
internal fun VoiceReviewDialog(onSend: () -> Unit, onRetake: () -> Unit) {
    // onRetake is also the dialog's dismiss request. Back or a tap outside therefore counts as a
    // retake, and in RoomScreen that deletes the recorded file.
    AlertDialog(onRetake, { TextButton(onSend, content = F.sendRecordingLabel) }, dismissButton = { TextButton(onRetake, content = F.retakeLabel) }, title = F.voiceReviewTitle, containerColor = ChatPalette.panel)
}

/**
 * The private thread with one member of the room.
 */
@Composable
internal fun PrivateChatSheet(peer: ChatMember, messages: List<PrivateMessage>, onSend: (String) -> Unit, onClose: () -> Unit) {
    // The draft is remembered per peer.peerId. Switching to another member starts with an empty
    // field, while recomposing for the same peer keeps what was typed.
    var text by remember(peer.peerId) { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onClose, containerColor = ChatPalette.panel) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("🔒 ${peer.nickname}", color = ChatPalette.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The thread is capped at 360dp high so the input row stays on screen. Items are keyed
            // by id, and Compose's lazy lists reject duplicate keys, so two messages with the same
            // id would fail here.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(messages, key = { it.id }) { m ->
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start) {
                        // Own messages are aligned to the end and drawn on panelAlt. The other
                        // party's messages sit at the start and are drawn on raised.
                        Text(m.text, Modifier.background(if (m.mine) ChatPalette.panelAlt else ChatPalette.raised, RoundedCornerShape(12.dp)).padding(10.dp), color = ChatPalette.ink)
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Typed or pasted text is cut to 2000 characters, and anything beyond that is
                // dropped.
                OutlinedTextField(text, { text = it.take(2000) }, Modifier.weight(1f), maxLines = 3)
                // The button is disabled while the text is blank, so whitespace alone is never
                // sent. Non-blank text is passed as typed, untrimmed, and the field is then
                // cleared.
                Button({ onSend(text); text = "" }, enabled = text.isNotBlank(), content = F.sendLabel)
            }
            TextButton(onClose, Modifier.align(Alignment.End), content = F.plainCloseLabel)
        }
    }
}

/**
 * Search in a room: the members whose name holds the text, then the messages whose body holds it.
 */
@Composable
internal fun RoomSearchSheet(title: @Composable () -> Unit, members: List<ChatMember>, messages: List<ChatMessage>, onMember: (ChatMember) -> Unit, onMessage: (ChatMessage) -> Unit, onDismiss: () -> Unit) {
    // The query is not keyed, so it survives recomposition for as long as the sheet stays
    // composed.
    var query by remember { mutableStateOf("") }
    // Matching uses the trimmed query, so " ab " finds "ab". A query of spaces only counts as
    // empty.
    val text = query.trim()
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ChatPalette.panel) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            title()
            // The query is limited to 60 characters.
            OutlinedTextField(query, { query = it.take(60) }, Modifier.fillMaxWidth(), placeholder = F.searchPlaceholder, singleLine = true)
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                // Member names are matched case-insensitively. An empty query is contained in
                // every name, so with nothing typed all members are listed.
                items(members.filter { it.nickname.contains(text, true) }) { m -> TextButton({ onMember(m) }) { Text("👤 ${m.nickname}") } }
                // Message matches are added only once the query is non-empty, which keeps a blank
                // search from listing every message. They are also matched case-insensitively.
                if (text.isNotEmpty()) items(messages.filter { it.body.contains(text, true) }) { m ->
                    TextButton({ onMessage(m) }) { Text("${m.nickname}: ${m.body}", maxLines = 2, overflow = TextOverflow.Ellipsis) }
                }
            }
            // The close button sits at the end of the column and calls onDismiss directly.
            TextButton(onDismiss, Modifier.align(Alignment.End), content = F.closeLabel)
        }
    }
}
