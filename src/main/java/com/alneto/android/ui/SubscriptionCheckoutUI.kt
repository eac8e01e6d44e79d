package com.alneto.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
