/*
 * Provides Compose bottom sheets and a dialog for editing the signed-in account, creating a room,
 * confirming room deletion and asking to enter a restricted room. Each sheet keeps its form input
 * in local remembered state, caps field lengths as the user types, and enables its submit button
 * only when its own checks pass. Submitting only hands the values to a caller callback; saving,
 * sending and closing are left to the caller. The caller's busy flag disables the submit buttons
 * while a request is running.
 */
package com.alneto.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alneto.android.data.ChatRoom

import org.json.JSONObject

private val Panel = ChatPalette.panel
private val Cyan = ChatPalette.cyan
private val Ink = ChatPalette.ink
private val Muted = ChatPalette.muted

@Composable
fun AccountProfileSheet(
    account: JSONObject,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, String, String, Boolean) -> Unit,
    onPassword: (String, String) -> Unit,
) {
    // Keying remember on the account's current value resets the field whenever the account JSON
    // brings a different nickname, while the user's unsaved edits survive ordinary recomposition.
    var nickname by remember(account.optString("nickname")) { mutableStateOf(account.optString("nickname")) }
    var bio by remember(account.optString("bio")) { mutableStateOf(account.optString("bio")) }
    // The key falls back to an empty string but the initial value falls back to "unspecified", so
    // an account without a gender starts with the "unspecified" radio selected.
    var gender by remember(account.optString("gender")) { mutableStateOf(account.optString("gender", "unspecified")) }
    // The key defaults to false but the initial state defaults to true, so a missing allowsPrivate
    // shows the switch on.
    var allowsPrivate by remember(account.optBoolean("allowsPrivate")) { mutableStateOf(account.optBoolean("allowsPrivate", true)) }
    // The password fields are not keyed on the account, so they are cleared only by the password
    // button.
    var passwordCurrent by remember { mutableStateOf("") }
    var passwordNew by remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Panel) {
        // The height cap plus vertical scrolling lets the form scroll inside the sheet, and
        // imePadding keeps the focused field above the keyboard.
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().imePadding().heightIn(max = 620.dp).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("الملف الشخصي", color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(account.optString("email"), color = Muted, fontSize = 12.sp)
            // An edit that would pass 40 characters is rejected whole rather than truncated, so
            // pasting 50 characters leaves the field unchanged.
            OutlinedTextField(nickname, { if (it.length <= 40) nickname = it }, label = { Text("الاسم") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // The 480 limit counts characters; maxLines only limits how many lines are visible.
            OutlinedTextField(bio, { if (it.length <= 480) bio = it }, label = { Text("نبذة") }, maxLines = 3, modifier = Modifier.fillMaxWidth())
            Text("النوع", color = Muted, fontSize = 13.sp)
            // The first item of each pair is the value stored and sent to onSave; the second is
            // the label shown.
            listOf("unspecified" to "غير محدد", "male" to "ذكر", "female" to "أنثى").forEach { (value, label) ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(gender == value, { gender = value })
                    Text(label, color = Ink)
                }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("السماح بالرسائل الخاصة", Modifier.weight(1f), color = Ink)
                Switch(allowsPrivate, { allowsPrivate = it })
            }
            // The check trims the nickname but onSave receives it untrimmed. For example, " a "
            // trims to length 1 and keeps the button disabled. The progress indicator can only
            // show while the button is disabled.
            Button(
                onClick = { onSave(nickname, bio, gender, allowsPrivate) },
                enabled = !busy && nickname.trim().length >= 2,
                modifier = Modifier.fillMaxWidth(),
            ) { if (busy) CircularProgressIndicator() else Text("حفظ الملف الشخصي") }

            HorizontalDivider(color = Color(0xFF354D6C))
            Text("تغيير كلمة المرور", color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(passwordCurrent, { passwordCurrent = it }, label = { Text("كلمة المرور الحالية") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                passwordNew,
                { passwordNew = it },
                label = { Text("كلمة المرور الجديدة") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Both fields are cleared right after onPassword is called, whatever the request's
            // outcome. The new password needs at least 8 characters and is not trimmed; the
            // current one only has to be non-blank.
            Button(
                onClick = { onPassword(passwordCurrent, passwordNew); passwordCurrent = ""; passwordNew = "" },
                enabled = !busy && passwordCurrent.isNotBlank() && passwordNew.length >= 8,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("تحديث كلمة المرور") }
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("إغلاق") }
        }
    }
}

@Composable
fun CreateRoomSheet(
    busy: Boolean,
    onDismiss: () -> Unit,
    onCreate: (String, String, String, String, String?) -> Unit,
) {
    // None of this state is keyed, so the entries persist only while the sheet stays composed.
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf("standard") }
    var policy by remember { mutableStateOf("public") }
    var password by remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Panel) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().imePadding().heightIn(max = 620.dp).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("إنشاء غرفة جديدة", color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("حدود الغرف وأنواعها يحددها اشتراكك على السيرفر", color = Muted, fontSize = 12.sp)
            // As in the profile sheet, an edit beyond 64 characters is dropped rather than cut.
            OutlinedTextField(title, { if (it.length <= 64) title = it }, label = { Text("اسم الغرفة") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(description, { if (it.length <= 240) description = it }, label = { Text("وصف مختصر") }, maxLines = 3, modifier = Modifier.fillMaxWidth())
            Text("نوع الغرفة", color = Muted)
            listOf("standard" to "عادية", "password" to "محمية بكلمة مرور", "secret" to "سرية", "temporary" to "مؤقتة").forEach { (value, label) ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Join policies only apply to standard rooms
                    RadioButton(kind == value, { kind = value; if (kind != "standard") policy = "public" })
                    Text(label, color = Ink)
                }
            }
            // The policy radios appear only here, and choosing another kind resets policy. So
            // onCreate always receives "public" for any kind other than standard.
            if (kind == "standard") {
                Text("صلاحية الانضمام", color = Muted)
                listOf(
                    "public" to "متاحة للجميع",
                    "member" to "الأعضاء المسجلون",
                    "approval" to "بموافقة الإدارة",
                    "subscriber" to "المشتركون",
                    "staff" to "الإدارة فقط",
                ).forEach { (value, label) ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(policy == value, { policy = value })
                        Text(label, color = Ink)
                    }
                }
            }
            // This field truncates input to 80 characters. Its text is kept when the kind changes
            // away, but onCreate receives null unless the kind is "password".
            if (kind == "password") {
                OutlinedTextField(
                    password,
                    { password = it.take(80) },
                    label = { Text("كلمة مرور الغرفة") },
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The title is trimmed for the 3..64 check but passed untrimmed. "  ab  " trims to 2
            // characters and stays disabled. A password room also needs a password of at least 8
            // characters.
            Button(
                onClick = { onCreate(title, description, kind, policy, password.takeIf { kind == "password" }) },
                enabled = !busy && title.trim().length in 3..64 && (kind != "password" || password.length >= 8),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("إنشاء الغرفة") }
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("إلغاء") }
        }
    }
}

/**
 * The dialog holds no state. Tapping outside and pressing cancel both call onDismiss, and
 * confirming only calls onConfirm, so closing the dialog after deletion is up to the caller.
 */
@Composable
fun ConfirmRoomDeletionDialog(
    roomTitle: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("فقدان الغرفة", color = Ink) },
        text = {
            Text(
                "سيتم حذف الغرفة «$roomTitle» وأرشفتها على السيرفر. هل أنت متأكد؟",
                color = Muted,
            )
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("حذف الغرفة") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
        containerColor = Panel,
    )
}

@Composable
fun RoomAccessSheet(
    room: ChatRoom,
    busy: Boolean,
    onDismiss: () -> Unit,
    onUnlock: (String) -> Unit,
    onRequest: (String) -> Unit,
) {
    // Keying on room.slug clears the typed password and reason when the sheet is shown for a
    // different room.
    var password by remember(room.slug) { mutableStateOf("") }
    var reason by remember(room.slug) { mutableStateOf("") }
    // The explanation text is chosen from room.access, and any unlisted value gets the generic
    // refusal message.
    val title = when (room.access) {
        "password" -> "هذه الغرفة محمية بكلمة مرور يحددها صاحب الغرفة"
        "member" -> "هذه الغرفة مخصصة لأصحاب البريد الإلكتروني المسجل والمؤكد"
        "subscriber" -> "دخول هذه الغرفة يتطلب اشتراكًا وصلاحية من المسؤول"
        "staff" -> "الغرفة مخصصة للمشرفين والإدارة"
        "approval" -> "تحتاج الغرفة إلى موافقة المسؤول قبل الانضمام"
        else -> "صلاحيات هذه الغرفة لا تسمح بالدخول حاليًا"
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Panel) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(room.title, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(title, color = Muted, fontSize = 13.sp)
            // A password room always shows the unlock form, even if canRequest is true. Otherwise
            // the request form appears only when canRequest holds, and if neither applies, only
            // the message and the close button are shown.
            if (room.access == "password") {
                OutlinedTextField(
                    password,
                    { password = it.take(128) },
                    label = { Text("كلمة مرور الغرفة") },
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                // isNotBlank rejects a password made only of spaces, but any other password is
                // sent untrimmed.
                Button(onClick = { onUnlock(password) }, enabled = !busy && password.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
                    Text("دخول الغرفة")
                }
            } else if (room.canRequest) {
                // A pending request replaces the form with a notice, so this sheet cannot send a
                // second request while one is under review.
                if (room.requestStatus == "pending") {
                    Text("⏳ طلبك قيد المراجعة", color = Cyan)
                } else {
                    OutlinedTextField(reason, { reason = it.take(240) }, label = { Text("سبب الانضمام") }, maxLines = 3, modifier = Modifier.fillMaxWidth())
                    // The reason may be empty; only the busy flag gates sending.
                    Button(onClick = { onRequest(reason) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                        Text("إرسال الطلب")
                    }
                }
            }
            // This closes through onDismiss, the same callback as swiping the sheet away.
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("إغلاق") }
        }
    }
}
