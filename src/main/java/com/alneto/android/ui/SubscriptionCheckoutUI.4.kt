package com.alneto.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alneto.android.data.NativePaymentMethod
import com.alneto.android.data.NativePlan
import com.alneto.android.data.SubscriptionCatalog
import com.alneto.android.data.SubscriptionRules
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val CheckoutCard = ChatPalette.raised
private val CheckoutPurple = ChatPalette.accent
private val CheckoutBorder = ChatPalette.borderStrong
private val CheckoutWhite = ChatPalette.ink
private val CheckoutMint = ChatPalette.success

// Body of the checkout bottom sheet: current membership, plan and period pickers,
// payment details, order submission and the lookup of an earlier order.
@Composable
private fun ColumnScope.SubscriptionCheckoutSheetContent(
    ui: SubscriptionUiState,
    selectedFeatures: NativePlan?,
    email: MutableState<String>,
    transaction: MutableState<String>,
    submit: (MutableState<String>, MutableState<String>, MutableState<String>, MutableState<String>, MutableState<Boolean>) -> Unit,
    plan: MutableState<String>,
    period: MutableState<String>,
    paid: MutableState<Boolean>,
    canSubmit: Boolean,
    startNew: () -> Unit,
    statusReference: MutableState<String>,
    statusEmail: MutableState<String>,
    checkStatus: (MutableState<String>, MutableState<String>) -> Unit,
    onDismiss: () -> Unit,
    clearError: () -> Unit,
    refresh: () -> Unit,
    catalog: SubscriptionCatalog?,
    amount: Int,
    method: NativePaymentMethod?,
    clipboard: ClipboardManager
) {
    // The height is capped at 750dp and scrolls vertically, so the long form stays usable inside
    // the sheet.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 750.dp).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(17.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text("الاشتراكات", color = CheckoutWhite, fontSize = 25.sp, fontWeight = FontWeight.ExtraBold)
                Caption("اختر خطتك ثم أرسل طلب الدفع للمراجعة")
            }
            TextButton(onDismiss) { Icon(Icons.Rounded.Close, null) }
        }
        val membership = ui.membership
        Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFF203337), border = BorderStroke(1.dp, Color(0xFF4C7775))) {
            Column(modifier = Modifier.fillMaxWidth().padding(13.dp)) {
                Caption("اشتراك حسابك الحالي (مختلف عن الخطة المختارة للشراء)")
                // A missing membership is shown as the "free" plan.
                Text(checkoutPlanLabel(membership?.plan ?: "free"), color = CheckoutMint, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                membership?.expires?.let {
                    // The expiry is read as epoch milliseconds. Locale.US keeps the date in ASCII
                    // digits whatever the device locale.
                    Caption("ينتهي: ${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(it))}")
                }
            }
        }
        if (ui.loading) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) { CircularProgressIndicator(color = CheckoutPurple) }
        }
        ui.error?.let {
            Surface(shape = RoundedCornerShape(9.dp), color = Color(0xFF48303B)) {
                Column(Modifier.padding(12.dp)) {
                    Text(it, color = Color(0xFFFFC3C3))
                    // The error is cleared before refresh, so the banner goes away even if the
                    // refresh sets no new error.
                    TextButton(onClick = {
                        clearError()
                        refresh()
                    }) { Text("إعادة المحاولة") }
                }
            }
        }

        Caption("الخطة المختارة للدفع", CheckoutPurple)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            listOf("pro", "max").forEach { item ->
                CheckoutPlanCard(
                    plan = item,
                    amount = catalog?.amount(item, period.value) ?: 0,
                    period = period.value,
                    selected = item == plan.value,
                    enabled = !ui.busy && ui.receipt == null
                ) {
                    // Picking a plan clears the paid confirmation, so the user must tick it again
                    // after the amount changes.
                    plan.value = item
                    paid.value = false
                }
            }
        }
        Caption("المدة")
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            listOf("monthly", "yearly").forEach { item ->
                FilledTonalButton(
                    onClick = {
                        period.value = item
                        paid.value = false
                    },
                    enabled = !ui.busy && ui.receipt == null,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.filledTonalButtonColors(containerColor = if (period.value == item) Color(0xFF6552A2) else CheckoutCard, contentColor = CheckoutWhite)
                ) { Text(checkoutPeriodLabel(item)) }
            }
        }

        Surface(shape = RoundedCornerShape(16.dp), color = Color(0xFF2E2545), border = BorderStroke(1.dp, CheckoutPurple)) {
            paymentSelectionContent(amount = amount, plan = plan.value, period = period.value)
        }

        // At most seven features are listed. If the selected plan or its features are null, the
        // card is omitted.
        selectedFeatures?.features?.take(7)?.let { features ->
            Surface(shape = RoundedCornerShape(12.dp), color = CheckoutCard, border = BorderStroke(1.dp, CheckoutBorder)) {
                planFeaturesContent(features = features, plan = plan.value)
            }
        }

        // A receipt replaces the whole order form until "new order" is pressed.
        if (ui.receipt == null) {
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it.take(254) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("البريد المسجل والمؤكد") },
                placeholder = { Text("name@example.com") },
                singleLine = true
            )
            Surface(shape = RoundedCornerShape(14.dp), color = CheckoutCard, border = BorderStroke(1.dp, CheckoutBorder)) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    Caption("طريقة الدفع: Binance Pay")
                    // With no payment method or a non-positive amount, the account and amount are
                    // hidden instead of showing a transfer of $0.
                    if (method == null || amount <= 0) {
                        Caption("لا توجد وسيلة Binance مفعلة أو لم يتم تحميل الأسعار.")
                    } else {
                        Text(method.label, fontWeight = FontWeight.Bold)
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Column {
                                Caption("Binance ID")
                                Text(method.account, color = CheckoutMint, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            }
                            TextButton(onClick = { clipboard.setText(AnnotatedString(method.account)) }) {
                                Icon(Icons.Rounded.ContentCopy, null)
                                Spacer(Modifier.width(4.dp))
                                Text("نسخ")
                            }
                        }
                        HorizontalDivider(color = CheckoutBorder)
                        Caption("المبلغ المطلوب تحويله")
                        // The first "$" is a literal and "$amount" is the template, so 12 renders
                        // as "$12 USD".
                        Text("$$amount USD", color = CheckoutMint, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
            OutlinedTextField(
                value = transaction.value,
                onValueChange = { transaction.value = it.take(100) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Transaction ID") },
                singleLine = true
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = paid.value, onCheckedChange = { paid.value = it })
                Text(
                    "أؤكد أنني حوّلت المبلغ الموضح إلى Binance ID أعلاه.",
                    modifier = Modifier.clickable { paid.value = !paid.value }.weight(1f),
                    color = CheckoutWhite,
                    fontSize = 13.sp
                )
            }
            Button(
                onClick = { submit(email, plan, period, transaction, paid) },
                modifier = Modifier.fillMaxWidth().height(51.dp),
                enabled = canSubmit,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF7862BF), contentColor = CheckoutWhite)
            ) { Text(if (ui.busy) "جارٍ تسجيل الطلب..." else "دفعت — تسجيل الطلب للمراجعة", fontWeight = FontWeight.Bold) }
            Caption("تقديم الطلب لا يُفعّل الاشتراك قبل تأكيد الإدارة. يجب أن يكون البريد \u0645\u0633\u062c\u0644\u0627\u064b \u0648\u0645\u0624\u0643\u062f\u064b\u0627 قبل التفعيل.")
        } else {
            CheckoutReceiptCard(ui.receipt, ui.receiptEmail)
            // Paid and transaction are cleared before startNew so the next order does not inherit
            // them. The email is kept for reuse.
            TextButton(onClick = {
                paid.value = false
                transaction.value = ""
                startNew()
            }) { Text("طلب آخر") }
        }

        HorizontalDivider(color = CheckoutBorder)
        Text("متابعة طلب سابق", color = CheckoutWhite, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = statusReference.value,
            onValueChange = { statusReference.value = it.take(36) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("رقم الطلب") },
            singleLine = true
        )
        OutlinedTextField(
            value = statusEmail.value,
            onValueChange = { statusEmail.value = it.take(254) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("البريد") },
            singleLine = true
        )
        // The callback takes email first and reference second, the reverse of the order the fields
        // appear on screen.
        Button(
            onClick = { checkStatus(statusEmail, statusReference) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !ui.busy &&
                SubscriptionRules.email(statusEmail.value) != null &&
                SubscriptionRules.reference(statusReference.value) != null
        ) { Text("عرض الحالة") }
        ui.statusResult?.let { claim ->
            Surface(shape = RoundedCornerShape(11.dp), color = CheckoutCard) {
                Column(Modifier.fillMaxWidth().padding(14.dp)) {
                    Text("${checkoutPlanLabel(claim.plan)} · ${checkoutPeriodLabel(claim.period)} · $${claim.amountUsd} USD")
                    Text(
                        checkoutStatusLabel(claim.status),
                        color = if (claim.status == "fulfilled") CheckoutMint else CheckoutPurple,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        Spacer(Modifier.height(14.dp))
    }
}
