package com.alneto.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.alneto.android.R

private val Cyan = ChatPalette.cyan
private val Ink = ChatPalette.ink
private val Muted = ChatPalette.muted

/**
 * Shared, non-capturing composable contents used by the chat feature screens.
 */
internal object `ComposableSingletons$ChatFeaturesUIKt` {
	// "Close" button label
	internal val closeLabel: @Composable RowScope.() -> Unit = {
		Text(text = "إغلاق", color = Cyan)
	}

	// "Reply to message" menu row
	internal val replyRow: @Composable RowScope.() -> Unit = {
		Icon(painterResource(R.drawable.ic_reply), contentDescription = null, tint = Cyan)
		Spacer(Modifier.width(10.dp))
		Text("الرد على الرسالة", color = Ink)
		Spacer(Modifier.weight(1f))
	}

	// "Copy text" menu row
	internal val copyTextRow: @Composable RowScope.() -> Unit = {
		Icon(painterResource(R.drawable.ic_copy), contentDescription = null, tint = Cyan)
		Spacer(Modifier.width(10.dp))
		Text("نسخ النص", color = Ink)
		Spacer(Modifier.weight(1f))
	}

	// "Open attachment" menu row
	internal val openAttachmentRow: @Composable RowScope.() -> Unit = {
		Icon(painterResource(R.drawable.ic_open), contentDescription = null, tint = Cyan)
		Spacer(Modifier.width(10.dp))
		Text("فتح المرفق", color = Ink)
		Spacer(Modifier.weight(1f))
	}

	// "Delete my message" menu row
	internal val deleteMessageRow: @Composable RowScope.() -> Unit = {
		Icon(painterResource(R.drawable.ic_delete), contentDescription = null, tint = Color(0xFFFFB4AE))
		Spacer(Modifier.width(10.dp))
		Text("حذف رسالتي", color = Color(0xFFFFB4AE))
		Spacer(Modifier.weight(1f))
	}

	// Plain "Close" label
	internal val plainCloseLabel: @Composable RowScope.() -> Unit = {
		Text(text = "إغلاق")
	}

	// "Send" button label
	internal val sendLabel: @Composable RowScope.() -> Unit = {
		Text(text = "إرسال")
	}

	// "Send recording" button label
	internal val sendRecordingLabel: @Composable RowScope.() -> Unit = {
		Text(text = "إرسال التسجيل", color = Cyan)
	}

	// "Cancel / re-record" button label
	internal val retakeLabel: @Composable RowScope.() -> Unit = {
		Text(text = "إلغاء / إعادة التسجيل", color = Muted)
	}

	// Voice message review title
	internal val voiceReviewTitle: @Composable () -> Unit = {
		Text(text = "مراجعة الرسالة الصوتية", color = Ink)
	}

	// Search field placeholder
	internal val searchPlaceholder: @Composable () -> Unit = {
		Text(text = "اسم مستخدم أو نص رسالة")
	}
}
