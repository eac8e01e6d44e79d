/*
 * Renders a modal bottom sheet for managing the accounts saved on the device: switching, adding,
 * removing and signing out. The composable holds no account data itself. It draws whatever list
 * and flags the caller passes in and reports each choice through a callback. Most actions first
 * call onDismiss and then the specific callback, so the sheet closes before the action runs.
 * Removing one account and signing out of all of them first go through confirmation dialogs, which
 * are driven by two pieces of local state.
 */
package com.alneto.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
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
import com.alneto.android.data.DeviceAccount

/**
 * Stateless with respect to accounts: every callback that targets one account receives that
 * account's slot string, and the caller must supply a fresh accounts list for the sheet to reflect
 * any change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountSwitcherSheet(
    accounts: List<DeviceAccount>,
    nickname: String,
    registered: Boolean,
    busy: Boolean,
    onSwitch: (String) -> Unit,
    onAdd: () -> Unit,
    onRemove: (String) -> Unit,
    onSignOut: () -> Unit,
    onSignOutAll: () -> Unit,
    onDismiss: () -> Unit
) {
    // Holds the account awaiting delete confirmation; null means no delete dialog is shown. It is
    // remembered, so it survives recomposition but resets when this composable leaves the
    // composition.
    var removing by remember { mutableStateOf<DeviceAccount?>(null) }
    // True while the sign-out-of-all confirmation dialog is open.
    var confirmingAll by remember { mutableStateOf(false) }

    // Dismissing by swipe or scrim only reports through onDismiss; the caller decides whether the
    // sheet actually disappears.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ChatPalette.panel) {
        // Vertical scrolling keeps a long account list reachable inside the sheet instead of being
        // clipped.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 19.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                "👤 الحسابات على هذا الجهاز",
                color = ChatPalette.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "بدّل الحساب بدون تسجيل جديد طالما جلسته صالحة. الحسابات محفوظة بشكل مشفر على جهازك.",
                color = ChatPalette.muted,
                fontSize = 12.sp
            )

            // The current-account line appears only for a non-blank nickname; the same test gates
            // the single-account sign-out button further down.
            if (nickname.isNotBlank()) {
                Text(
                    "الحساب الحالي: $nickname",
                    color = ChatPalette.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // With an empty list, only this hint shows in place of account rows, and the
            // sign-out-all button is hidden as well.
            if (accounts.isEmpty()) {
                Text(
                    "لا توجد حسابات محفوظة بعد. يمكنك إضافة حساب بالبريد أو Google.",
                    color = ChatPalette.muted,
                    fontSize = 13.sp
                )
            }

            // One row per account in list order, pairing a switch button with a delete button.
            accounts.forEach { account ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The button stays enabled for the active account, but its click does nothing.
                    // For example, tapping the checked row leaves the sheet open, while tapping an
                    // inactive row closes the sheet and then passes that row's slot to onSwitch.
                    OutlinedButton(
                        onClick = {
                            if (!account.active && !busy) {
                                onDismiss()
                                onSwitch(account.slot)
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !busy
                    ) {
                        Column(
                            Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // A check mark prefix marks the active account; both lines are cut to
                            // one line with an ellipsis.
                            Text(
                                (if (account.active) "✓ " else "") + account.nickname,
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            Text(
                                account.email,
                                color = ChatPalette.muted,
                                fontSize = 10.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                    // Delete does not call onRemove directly. It stores the account so the
                    // confirmation dialog opens, and this works for the active account too.
                    TextButton(
                        onClick = { removing = account },
                        enabled = !busy
                    ) {
                        Text("حذف")
                    }
                }
            }

            HorizontalDivider(color = ChatPalette.hairline)

            // Closes the sheet before onAdd runs.
            Button(
                onClick = {
                    onDismiss()
                    onAdd()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = ChatPalette.accent)
            ) {
                Text("إضافة حساب جديد", fontWeight = FontWeight.Bold)
            }

            if (nickname.isNotBlank()) {
                // Closes the sheet, then signs out only the current account.
                OutlinedButton(
                    onClick = {
                        onDismiss()
                        onSignOut()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy
                ) {
                    Text("تسجيل خروج من الحساب الحالي")
                }
            }

            if (accounts.isNotEmpty()) {
                // Only raises the confirmation flag; the real sign-out happens in the dialog.
                TextButton(
                    onClick = { confirmingAll = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy
                ) {
                    Text("⚠️ خروج من جميع الحسابات على هذا الجهاز", color = ChatPalette.danger)
                }
            }

            Text(
                "الخروج هنا لا يحذف الحساب أو رسائله من السيرفر، وإنما ينهي جلسة هذا الجهاز.",
                color = ChatPalette.muted,
                fontSize = 11.sp
            )

            // Bottom spacing so the last text is not flush against the sheet edge.
            Spacer(Modifier.height(22.dp))
        }
    }

    // Drawn outside the sheet, so it appears over it. The let captures the account being
    // confirmed. Confirming clears the state before onRemove and leaves the sheet open, so the
    // list updates from the caller's new data. These dialog buttons ignore busy.
    removing?.let { account ->
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        removing = null
                        onRemove(account.slot)
                    }
                ) {
                    Text("حذف", color = ChatPalette.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { removing = null }) {
                    Text("إلغاء")
                }
            },
            title = {
                Text(
                    "حذف الحساب؟",
                    color = ChatPalette.danger,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text("سيتم تسجيل خروج ${account.nickname} من هذا الجهاز فقط.")
            }
        )
    }

    // Confirming clears the flag, closes the sheet, and only then calls onSignOutAll; cancelling
    // or dismissing just clears the flag.
    if (confirmingAll) {
        AlertDialog(
            onDismissRequest = { confirmingAll = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmingAll = false
                        onDismiss()
                        onSignOutAll()
                    }
                ) {
                    Text("خروج من الكل", color = ChatPalette.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmingAll = false }) {
                    Text("إلغاء")
                }
            },
            title = {
                Text(
                    "خروج من جميع الحسابات؟",
                    color = ChatPalette.danger,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text("سيتم حذف كل الحسابات المحفوظة على هذا الجهاز.")
            }
        )
    }
}
