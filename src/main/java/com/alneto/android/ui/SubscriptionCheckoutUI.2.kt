package com.alneto.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import com.alneto.android.data.SubscriptionClaim

private val CheckoutWhite = ChatPalette.Ink
private val CheckoutMint = ChatPalette.Success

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
