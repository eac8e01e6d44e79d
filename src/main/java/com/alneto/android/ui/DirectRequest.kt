/*
 * Holds one direct request; defaults describe an incoming, pending request without a room.
 */
package com.alneto.android.ui

data class DirectRequest(
    val id: String,
    val nickname: String,
    val status: String = "pending",
    val room: String? = null,
    val created: Long = 0,
    val direction: String = "incoming"
) {
    /**
     * Any status other than accepted or declined, including unknown values, gets the pending
     * label.
     */
    val statusLabel
        get() = when (status) {
            "accepted" -> "تم القبول"
            "declined" -> "مرفوض"
            else -> "بانتظار الرد"
        }
}
