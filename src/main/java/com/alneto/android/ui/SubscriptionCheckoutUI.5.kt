package com.alneto.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alneto.android.data.NativePaymentMethod

private val CheckoutPurple = ChatPalette.accent
private val CheckoutMint = ChatPalette.success
private val CheckoutWhite = ChatPalette.ink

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
