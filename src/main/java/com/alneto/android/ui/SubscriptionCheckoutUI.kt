package com.alneto.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alneto.android.data.NativePaymentMethod
import com.alneto.android.data.NativePlan
import com.alneto.android.data.SubscriptionCatalog
import com.alneto.android.data.SubscriptionClaim
import com.alneto.android.data.SubscriptionRules
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ── Palette ───────────────────────────────────────────────────────────────────
private val CheckoutBg        = ChatPalette.background
private val CheckoutCard      = ChatPalette.raised
private val CheckoutPurple    = ChatPalette.accent
private val CheckoutBorder    = ChatPalette.borderStrong
private val CheckoutWhite     = ChatPalette.ink
private val CheckoutMuted     = ChatPalette.muted
private val CheckoutMint      = ChatPalette.success

// ── Plan / period / status helpers ───────────────────────────────────────────

internal fun checkoutPlanLabel(plan: String) = when (plan) {
    "pro" -> "Chat Live Pro"
    "max" -> "Chat Live Max"
    else  -> "Chat Live Free"
}

/**
 * Any period other than "yearly", including an empty or unknown value, is labelled monthly.
 */
internal fun checkoutPeriodLabel(period: String) = when (period) {
    "yearly" -> "سنوي"
    else     -> "شهري"
}

/**
 * Statuses not listed here fall back to a generic under-review label.
 */
internal fun checkoutStatusLabel(status: String) = when (status) {
    "submitted"  -> "بانتظار مراجعة الدفع"
    "reviewing"  -> "جارٍ التحقق من التحويل"
    "fulfilled"  -> "تم التفعيل"
    "rejected"   -> "تم رفض الطلب"
    else         -> "حالة الطلب قيد المراجعة"
}

/** Translates English feature labels to Arabic for display. */
internal fun describeNativeFeature(raw: String): String = when (raw) {
    "Temporary rooms within the 10-room allowance" -> "غرف مؤقتة ضمن عدد الغرف المسموح"
    "Crown badge and animated profile effects"     -> "شارة التاج وتأثيرات الملف الشخصي"
    "Animated frames"                              -> "إطارات شخصية متحركة"
    "Gradient names and premium fonts"             -> "أسماء متدرجة وخطوط مميزة"
    "More emojis and 24 animated icons"            -> "رموز إضافية و24 أيقونة متحركة"
    "5 public or closed rooms"                     -> "إنشاء حتى 5 غرف عامة أو مغلقة"
    "10 regular or closed rooms"                   -> "إنشاء حتى 10 غرف عادية أو مغلقة"
    "10 MB file uploads"                           -> "رفع ملفات حتى 10 ميجابايت"
    "Extra emojis and 12 animated icons"           -> "رموز إضافية و12 أيقونة متحركة"
    "5 MB file uploads"                            -> "رفع ملفات حتى 5 ميجابايت"
    "1 extra password room + 1 secret room"       -> "غرفة إضافية بكلمة مرور وغرفة سرية"
    "Everything in Pro"                            -> "جميع مميزات Pro"
    "Everything in Free"                           -> "جميع مميزات الخطة المجانية"
    else                                           -> raw
}

// ── Shared composables ────────────────────────────────────────────────────────

@Composable
private fun Caption(value: String, color: Color = CheckoutMuted, size: Int = 13) {
    Text(text = value, color = color, fontSize = size.sp)
}

/**
 * This is declared on RowScope, so it can only be placed inside a Row. Each card takes an equal
 * share of the row width through weight(1f).
 */
@Composable
private fun RowScope.CheckoutPlanCard(
    plan: String,
    amount: Int,
    period: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // When enabled is false, taps are ignored but the selected styling still shows. A selected
    // card gets a 2dp accent border and a fixed fill instead of the palette colours.
    Surface(
        modifier = Modifier
            .weight(1f)
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = if (selected) Color(0xFF30264A) else Color(0xFF20202D),
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) CheckoutPurple else CheckoutBorder),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(13.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Plan names other than "pro" or "max" are labelled as the free plan.
            Text(checkoutPlanLabel(plan), color = CheckoutWhite, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(
                text = if (selected) "✓ الخطة المختارة للدفع" else "اختيار الخطة",
                color = if (selected) CheckoutMint else CheckoutMuted,
                fontSize = 11.sp,
            )
            // Zero or negative amounts show a dash instead of a price. "$$amount" is a literal
            // dollar sign followed by the value, so 5 renders as "$5 USD".
            Text(
                text = if (amount > 0) "$$amount USD" else "—",
                color = CheckoutMint,
                fontSize = 21.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Caption(checkoutPeriodLabel(period), size = 12)
        }
    }
}

@Composable
private fun CheckoutReceiptCard(claim: SubscriptionClaim, email: String) {
    Surface(
        shape = RoundedCornerShape(15.dp),
        color = Color(0xFF213A34),
        border = BorderStroke(1.dp, Color(0xFF4F967D)),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(17.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "تم تسجيل طلب الدفع بنجاح",
                color = CheckoutMint,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
            // The first dollar sign stays literal because no name or brace follows it, so an
            // amount of 9.99 renders as "$9.99 USD".
            Text(
                "${checkoutPlanLabel(claim.plan)} · ${checkoutPeriodLabel(claim.period)} · $${claim.amountUsd} USD",
                color = CheckoutWhite,
                fontWeight = FontWeight.Bold,
            )
            // Shows the email the subscription is to be activated on.
            Caption("البريد المراد تفعيل الاشتراك عليه: $email")
            Caption(checkoutStatusLabel(claim.status), CheckoutMint)
            // This raw reference is the request number the closing caption asks the user to keep.
            Text(
                claim.reference,
                color = CheckoutWhite,
                fontSize = 12.sp,
            )
            // Tells the user that submitting the request neither confirms the payment arrived nor
            // activates the subscription.
            Caption("احتفظ برقم الطلب. تقديم الطلب لا يؤكد وصول المبلغ ولا يفعّل الاشتراك.")
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubscriptionCheckoutSheet(ui: SubscriptionUiState, accountEmail: String, onDismiss: () -> Unit, refresh: () -> Unit, submit: (String, String, String, String, Boolean) -> Unit, checkStatus: (String, String) -> Unit, clearError: () -> Unit, startNew: () -> Unit) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val clipboard = LocalClipboardManager.current
    val plan = rememberSaveable { mutableStateOf("pro") }
    val period = rememberSaveable { mutableStateOf("monthly") }
    // rememberSaveable has no keys, so accountEmail only seeds the field on first composition; a
    // later account change does not overwrite what was typed or restored.
    val email = rememberSaveable { mutableStateOf(accountEmail) }
    val transaction = rememberSaveable { mutableStateOf("") }
    val paid = rememberSaveable { mutableStateOf(false) }
    val statusEmail = rememberSaveable { mutableStateOf(accountEmail) }
    val statusReference = rememberSaveable { mutableStateOf("") }
    val catalog = ui.catalog
    // Until the catalog loads, the amount shows as 0 rather than null.
    val amount = catalog?.amount(plan.value, period.value) ?: 0
    val method = catalog?.method
    // This is null when the catalog is missing or has no plan with the selected id.
    val selectedFeatures = catalog?.plans?.find { it.id == plan.value }
    // Submission stays off while loading or busy, and once a receipt exists, so one checkout
    // cannot send twice; the field rules live in SubscriptionRules.canSubmit.
    val canSubmit = !ui.loading && !ui.busy && ui.receipt == null && SubscriptionRules.canSubmit(catalog, plan.value, period.value, email.value, transaction.value, paid.value)
    // Prefill the status lookup from a newly issued receipt.
    LaunchedEffect(ui.receipt?.reference) {
        // The effect is keyed on the reference, so it reruns only when a different receipt
        // arrives; a cleared receipt leaves the status fields as they were.
        val receipt = ui.receipt ?: return@LaunchedEffect
        statusReference.value = receipt.reference
        // This uses the email recorded with the receipt, which can differ from the one being
        // edited now.
        statusEmail.value = ui.submittedEmail
    }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = CheckoutBg, contentColor = CheckoutWhite) {
        // Sheet body.
        SubscriptionCheckoutSheetContent(
            ui,
            selectedFeatures,
            email,
            transaction,
            { emailState, planState, periodState, transactionState, paidState -> submitAction(submit, emailState, planState, periodState, transactionState, paidState) },
            plan,
            period,
            paid,
            canSubmit,
            startNew,
            statusReference,
            statusEmail,
            { emailState, referenceState -> checkStatusAction(checkStatus, emailState, referenceState) },
            onDismiss,
            clearError,
            refresh,
            catalog,
            amount,
            method,
            clipboard,
        )
    }
}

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
        val membership = ui.account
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
            amountSummary(amount, plan, period)
        }

        // At most seven features are listed. If the selected plan or its features are null, the
        // card is omitted.
        selectedFeatures?.features?.take(7)?.let { features ->
            Surface(shape = RoundedCornerShape(12.dp), color = CheckoutCard, border = BorderStroke(1.dp, CheckoutBorder)) {
                featuresSection(features, plan)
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
            CheckoutReceiptCard(ui.receipt, ui.submittedEmail)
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
        ui.claimLookup?.let { claim ->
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

// Picking a different plan drops a previously confirmed payment.
private fun selectPlan(candidate: String, planState: MutableState<String>, paid: MutableState<Boolean>) {
    // Re-selecting the current plan keeps a confirmed payment.
    if (planState.value != candidate) {
        paid.value = false
    }
    planState.value = candidate
}

// Picking a different period drops a previously confirmed payment.
private fun selectPeriod(candidate: String, periodState: MutableState<String>, paid: MutableState<Boolean>) {
    if (periodState.value != candidate) {
        paid.value = false
    }
    periodState.value = candidate
}

@Composable
private fun amountSummary(amount: Int, planState: MutableState<String>, periodState: MutableState<String>) {
    // Reading both states here makes this summary recompose whenever plan or period changes.
    val plan = planState.value
    val period = periodState.value
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Caption("✓ الخطة التي تطلب تفعيلها", CheckoutPurple)
        Text(
            checkoutPlanLabel(plan),
            color = CheckoutWhite,
            fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Caption(checkoutPeriodLabel(period))
        Text(
            if (amount > 0) "$$amount USD" else "السعر غير متاح",
            color = CheckoutMint,
            fontSize = 30.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Caption("التفعيل بعد التحقق اليدوي من الدفع")
    }
}

@Composable
private fun featuresSection(features: List<String>, planState: MutableState<String>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Text("مميزات ${checkoutPlanLabel(planState.value)}", fontWeight = FontWeight.Bold)
        features.forEach { feature ->
            Caption("✓ ${describeNativeFeature(feature)}")
        }
        // The premium stickers of the plan: Pro has the "pro" tier, Max both tiers.
        Text(premiumStickerCatalog.values.filter { it.tier == "pro" || planState.value == "max" }.joinToString(" ") { it.emoji }, fontSize = 20.sp)
    }
}

private fun copyAccount(clipboard: ClipboardManager, method: NativePaymentMethod) {
    clipboard.setText(AnnotatedString(method.account))
}

private fun submitAction(
    submit: (String, String, String, String, Boolean) -> Unit,
    email: MutableState<String>,
    plan: MutableState<String>,
    period: MutableState<String>,
    transaction: MutableState<String>,
    paid: MutableState<Boolean>,
) {
    // The first four arguments are all Strings, so the order email, plan, period, transaction is
    // the only guard; swapping two still compiles.
    submit(
        email.value,
        plan.value,
        period.value,
        transaction.value,
        paid.value,
    )
}

private fun startNewAction(
    startNew: () -> Unit,
    paid: MutableState<Boolean>,
    transaction: MutableState<String>,
) {
    // Both fields are cleared before startNew runs, so anything the callback reads already sees an
    // unpaid order with an empty transaction.
    paid.value = false
    transaction.value = ""
    startNew()
}

private fun checkStatusAction(
    checkStatus: (String, String) -> Unit,
    statusEmail: MutableState<String>,
    statusReference: MutableState<String>,
) {
    // Values are read at call time, so edits made after the last recomposition are still sent.
    checkStatus(
        statusEmail.value,
        statusReference.value,
    )
}
