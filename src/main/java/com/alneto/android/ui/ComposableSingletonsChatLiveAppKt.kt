/*
 * Holds fixed Compose content blocks for the chat app's screens: Arabic labels for sign-in fields
 * and buttons, room and account menu entries, dialog titles, and a few icons. Each block is a val
 * built once, when the object is first used. None of them captures outside state, so callers can
 * pass the same lambda instance on every recomposition instead of allocating a new one. The
 * receiver type decides where a block fits: plain () -> Unit blocks fill ordinary slots, RowScope
 * blocks fill row-shaped content slots, and the AnimatedContentScope block takes the current title
 * as its argument. Colors come from shared values such as Accent, Muted, Cyan and Ink.
 */
package com.alneto.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alneto.android.R

private val Accent = ChatPalette.accent
private val Muted = ChatPalette.muted
private val Cyan = ChatPalette.cyan
private val Ink = ChatPalette.ink

/**
 * Everything here is internal, so only this module can reach these blocks; because every caller
 * shares one instance, editing a block's text or style changes it at every place it is passed.
 */
internal object `ComposableSingletons$ChatLiveAppKt` {
  /**
   * Blocks with no receiver match slots typed as plain composable lambdas, such as a text field's
   * label or placeholder.
   */
  internal val nicknameLabel: @Composable () -> Unit = {
    Text("اسم المستخدم")
  }

  internal val emailLabel: @Composable () -> Unit = {
    Text("البريد الإلكتروني")
  }

  /**
   * The eight-character rule in this label is display text only; this block checks nothing.
   */
  internal val passwordLabel: @Composable () -> Unit = {
    Text("كلمة المرور (8 أحرف على الأقل للتسجيل)")
  }

  internal val codeLabel: @Composable () -> Unit = {
    Text("كود من 6 أرقام")
  }

  /**
   * The RowScope receiver means the block runs inside a Row, which matches the content slot of
   * Material3 buttons; a lone Text simply fills that row.
   */
  internal val googleSignInLabel: @Composable RowScope.() -> Unit = {
    Text(fontWeight = FontWeight.Bold, text = "🔵 المتابعة باستخدام Google")
  }

  internal val manageAccountsLabel: @Composable RowScope.() -> Unit = {
    Text("إدارة جميع الحسابات / تبديل الحساب")
  }

  internal val previousAccountLabel: @Composable RowScope.() -> Unit = {
    Text(color = Accent, text = "العودة إلى الحساب السابق")
  }

  internal val resendCodeLabel: @Composable RowScope.() -> Unit = {
    Text("إعادة إرسال كود التحقق")
  }

  internal val guestLabel: @Composable RowScope.() -> Unit = {
    Text("دخول كضيف")
  }

  internal val haveAccountLabel: @Composable RowScope.() -> Unit = {
    Text("لدي حساب")
  }

  internal val createAccountLabel: @Composable RowScope.() -> Unit = {
    Text("إنشاء حساب")
  }

  internal val codeSignInLabel: @Composable RowScope.() -> Unit = {
    Text("الدخول بكود")
  }

  internal val plansLabel: @Composable RowScope.() -> Unit = {
    Text(
      color = Accent,
      fontWeight = FontWeight.Bold,
      text = "الاشتراكات والخطط · Pro / Max",
    )
  }

  internal val closeDrawerLabel: @Composable RowScope.() -> Unit = {
    Text(
      color = Muted,
      text = "إغلاق",
      fontSize = 12.sp,
    )
  }

  /**
   * An Icon with a content description is announced by accessibility services; the blocks below
   * that pass null are treated as decorative.
   */
  internal val refreshRoomsIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_refresh),
      contentDescription = "تحديث الغرف",
      tint = Muted,
    )
  }

  internal val friendsAndFavoritesLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "⭐ أصدقائي · المفضلة · المحادثات السابقة",
      fontSize = 12.sp,
    )
  }

  /**
   * Lays out an 18 dp icon, a 7 dp gap, then the label, so the text begins 25 dp from the row's
   * start edge, before any padding the caller adds.
   */
  internal val startChatLabel: @Composable RowScope.() -> Unit = {
    Icon(
      painter = painterResource(R.drawable.cl_room_sparkles),
      contentDescription = null,
      modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(7.dp))
    Text(
      text = "ابدأ محادثة · بدون حساب إجباري",
      fontSize = 12.sp,
    )
  }

  /**
   * Search placeholder at 12 sp, the same size used by the menu entries around it.
   */
  internal val roomSearchPlaceholder: @Composable () -> Unit = {
    Text(
      text = "ابحث عن غرفة أو موضوع",
      fontSize = 12.sp,
    )
  }

  internal val searchIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_search),
      contentDescription = null,
    )
  }

  internal val profileLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "الملف الشخصي",
      fontSize = 12.sp,
    )
  }

  internal val createRoomLabel: @Composable RowScope.() -> Unit = {
    Text(
      color = Cyan,
      text = "+ إنشاء غرفة",
      fontSize = 12.sp,
    )
  }

  /**
   * Uses a literal color instead of a shared value, so changes to the shared colors leave this
   * label unchanged.
   */
  internal val deleteRoomLabel: @Composable RowScope.() -> Unit = {
    Text(
      color = Color(0xFFFFB4AE),
      text = "حذف الغرفة الحالية",
      fontSize = 12.sp,
    )
  }

  internal val linkGoogleLabel: @Composable RowScope.() -> Unit = {
    Text(
      color = Accent,
      text = "ربط الحساب الحالي بـ Google",
      fontSize = 12.sp,
    )
  }

  internal val shareRoomLinkLabel: @Composable RowScope.() -> Unit = {
    Text(
      color = Muted,
      text = "مشاركة رابط الغرفة",
      fontSize = 12.sp,
    )
  }

  internal val subscriptionsLabel: @Composable RowScope.() -> Unit = {
    Text(
      color = Accent,
      fontWeight = FontWeight.Bold,
      text = "الاشتراكات والدفع · Pro / Max",
      fontSize = 12.sp,
    )
  }

  internal val myAccountsLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "👤 حساباتي · إضافة وتبديل الحساب",
      fontSize = 12.sp,
    )
  }

  /**
   * A 17 dp icon plus an 8 dp gap also puts the text 25 dp from the row's start, the same offset
   * as the 18 + 7 row above.
   */
  internal val logoutLabel: @Composable RowScope.() -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_logout),
      contentDescription = null,
      modifier = Modifier.size(17.dp),
      tint = Muted,
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
      color = Muted,
      text = "تسجيل الخروج",
      fontSize = 12.sp,
    )
  }

  /**
   * The receiver and String parameter fit AnimatedContent's content slot, which calls this block
   * with each target state. maxLines = 1 with Ellipsis cuts a long title short with a trailing
   * ellipsis, so the bar never grows taller.
   */
  internal val titleText: @Composable AnimatedContentScope.(String) -> Unit = { title: String ->
    Text(
      color = Ink,
      fontWeight = FontWeight.Bold,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
      text = title,
      fontSize = 16.sp,
    )
  }

  internal val roomOptionsIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.cl_room_more_horizontal),
      contentDescription = "مزيد من خيارات الغرفة",
      tint = ChatPalette.textSecondary,
    )
  }

  internal val switchAccountLabel: @Composable () -> Unit = {
    Text("👤 حساباتي · تبديل المستخدم")
  }

  internal val homeLabel: @Composable () -> Unit = {
    Text("الرئيسية — اختر إجراء")
  }

  internal val exploreRoomsLabel: @Composable () -> Unit = {
    Text("استكشاف الغرف")
  }

  internal val mySpaceLabel: @Composable () -> Unit = {
    Text("⭐ مساحتي: الأصدقاء والمفضلة والسجل")
  }

  internal val roomMembersLabel: @Composable () -> Unit = {
    Text("أعضاء الغرفة")
  }

  internal val whispersLabel: @Composable () -> Unit = {
    Text("رسائل الغرفة المؤقتة")
  }

  /**
   * This block and the next hold identical content but are separate instances, so editing one
   * leaves the other as it is.
   */
  internal val cancelLogoutLabel: @Composable RowScope.() -> Unit = {
    Text("إلغاء")
  }

  internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = {
    Text("إلغاء")
  }

  /**
   * At 11 sp this is the smallest text in the object.
   */
  internal val reconnectLabel: @Composable RowScope.() -> Unit = {
    Text(color = Cyan, text = "إعادة الاتصال", fontSize = 11.sp)
  }

  /**
   * copy sets the alpha rather than scaling it, so the tint ends at exactly 0.76 opacity whatever
   * alpha Muted has.
   */
  internal val messageOptionsIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.cl_room_more_horizontal),
      contentDescription = "خيارات الرسالة",
      modifier = Modifier.size(17.dp),
      tint = Muted.copy(alpha = 0.76f),
    )
  }

  /**
   * The same icon as the block above, drawn 2 dp smaller at 15 dp with alpha set to 0.7, for a
   * tighter layout.
   */
  internal val mediaMessageOptionsIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.cl_room_more_horizontal),
      contentDescription = "خيارات الرسالة",
      modifier = Modifier.size(15.dp),
      tint = Muted.copy(alpha = 0.7f),
    )
  }
}
