package com.alneto.android.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalClipboardManager
import com.alneto.android.data.SubscriptionRules

private val CheckoutBg = ChatPalette.background
private val CheckoutWhite = ChatPalette.ink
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
    val amount = catalog?.amount(selectedPlan(plan), selectedPeriod(period)) ?: 0
    val method = catalog?.method
    // This is null when the catalog is missing or has no plan with the selected id.
    val selectedFeatures = catalog?.plans?.find { it.id == selectedPlan(plan) }
    // Submission stays off while loading or busy, and once a receipt exists, so one checkout
    // cannot send twice; the field rules live in SubscriptionRules.canSubmit.
    val canSubmit = !ui.loading && !ui.busy && ui.receipt == null && SubscriptionRules.canSubmit(catalog, selectedPlan(plan), selectedPeriod(period), selectedEmail(email), selectedTransaction(transaction), selectedPaid(paid))
    // Prefill the status lookup from a newly issued receipt.
    LaunchedEffect(ui.receipt?.reference) {
        // The effect is keyed on the reference, so it reruns only when a different receipt
        // arrives; a cleared receipt leaves the status fields as they were.
        val receipt = ui.receipt ?: return@LaunchedEffect
        setStatusReference(statusReference, receipt.reference)
        // This uses the email recorded with the receipt, which can differ from the one being
        // edited now.
        setStatusEmail(statusEmail, ui.receiptEmail)
    }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = CheckoutBg, contentColor = CheckoutWhite) {
        // Sheet body.
        `SubscriptionCheckoutSheet$lambda$23`(
            ui,
            selectedFeatures,
            email,
            transaction,
            submit,
            plan,
            period,
            paid,
            canSubmit,
            startNew,
            statusReference,
            statusEmail,
            checkStatus,
            onDismiss,
            clearError,
            refresh,
            catalog,
            amount,
            method,
            clipboard,
            this,
        )
    }
}

private fun selectedPlan(plan: MutableState<String>): String = plan.value

private fun setSelectedPlan(plan: MutableState<String>, value: String) {
    plan.value = value
}

private fun selectedPeriod(period: MutableState<String>): String = period.value

private fun setSelectedPeriod(period: MutableState<String>, value: String) {
    period.value = value
}

private fun selectedEmail(email: MutableState<String>): String = email.value

private fun setSelectedEmail(email: MutableState<String>, value: String) {
    email.value = value
}

private fun selectedTransaction(transaction: MutableState<String>): String = transaction.value

private fun setSelectedTransaction(transaction: MutableState<String>, value: String) {
    transaction.value = value
}

private fun selectedPaid(paid: MutableState<Boolean>): Boolean = paid.value

private fun setSelectedPaid(paid: MutableState<Boolean>, value: Boolean) {
    paid.value = value
}

private fun statusEmail(statusEmail: MutableState<String>): String = statusEmail.value

private fun setStatusEmail(statusEmail: MutableState<String>, value: String) {
    statusEmail.value = value
}

private fun statusReference(statusReference: MutableState<String>): String = statusReference.value

private fun setStatusReference(statusReference: MutableState<String>, value: String) {
    statusReference.value = value
}
