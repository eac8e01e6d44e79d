/*
 * Holds fixed pieces of Compose UI for the direct-conversations screens: Arabic button labels,
 * section headers with subtitles, empty-list messages, a search placeholder and a vertical spacer.
 * None of the lambdas captures any parameter or state, so each one is built once, kept in a
 * private property and handed out unchanged by a matching getter. Callers read the getters with
 * the hash-style names and pass the result into a content slot. Lambdas with a RowScope receiver
 * fill row slots, those with a LazyItemScope receiver fill lazy-list items, and the one with no
 * receiver fills a plain slot.
 */
package com.alneto.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alneto.android.R

/**
 * Kotlin creates this object once, the first time it is used, so every getter returns the same
 * lambda instance across recompositions.
 */
internal object ComposableSingletonsDirectConversationsUIKt {
    
    // lambda$743503654
    private var refreshLabel: @Composable RowScope.() -> Unit = {
        Text(text = "تحديث", color = ChatPalette.cyan, fontSize = 12.sp)
    }
    
    // lambda$743503654
    internal val `lambda$743503654`: @Composable RowScope.() -> Unit
        /**
         * Gives the refresh label in the cyan accent at 12sp.
         */
        @Composable get() = refreshLabel
    
    // lambda$-1269162787
    private var closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "إغلاق", color = ChatPalette.textSecondary, fontSize = 12.sp)
    }
    
    // lambda$-1269162787
    internal val `lambda$-1269162787`: @Composable RowScope.() -> Unit
        /**
         * Uses the palette's secondary text colour rather than cyan, so close looks less prominent
         * than the action labels.
         */
        @Composable get() = closeLabel
    
    // lambda$-1851160756
    private var shareInviteLinkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "مشاركة رابط الدعوة", color = ChatPalette.cyan, fontSize = 12.sp)
    }
    
    // lambda$-1851160756
    internal val `lambda$-1851160756`: @Composable RowScope.() -> Unit
        /**
         * Gives the share-invite-link label in cyan at 12sp.
         */
        @Composable get() = shareInviteLinkLabel
    
    // lambda$-1971566574
    private var incomingRequestsTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "طلبات واردة", subtitle = "لا تبدأ أي محادثة إلا بعد موافقتك")
    }
    
    // lambda$-1971566574
    internal val `lambda$-1971566574`: @Composable LazyItemScope.() -> Unit
        /**
         * Fills a lazy-list item with the incoming-requests header. Its subtitle says no
         * conversation starts without the user's approval.
         */
        @Composable get() = incomingRequestsTitle
    
    // lambda$-1306273811
    private var incomingRequestsEmpty: @Composable LazyItemScope.() -> Unit = {
        EmptyInboxText(text = "لا توجد طلبات تنتظر موافقتك الآن")
    }
    
    // lambda$-1306273811
    internal val `lambda$-1306273811`: @Composable LazyItemScope.() -> Unit
        /**
         * Fills the empty state that is shown instead of incoming requests when none are pending.
         */
        @Composable get() = incomingRequestsEmpty
    
    // lambda$602669349
    private var acceptLabel: @Composable RowScope.() -> Unit = {
        Text(text = "قبول", color = ChatPalette.background, fontSize = 12.sp)
    }
    
    // lambda$602669349
    internal val `lambda$602669349`: @Composable RowScope.() -> Unit
        /**
         * Draws its text in the palette's background colour, so it is readable only on a container
         * that contrasts with the background.
         */
        @Composable get() = acceptLabel
    
    // lambda$1910247335
    private var rejectLabel: @Composable RowScope.() -> Unit = {
        Text(text = "رفض", color = ChatPalette.danger, fontSize = 12.sp)
    }
    
    // lambda$1910247335
    internal val `lambda$1910247335`: @Composable RowScope.() -> Unit
        /**
         * Draws the reject label in the palette's danger colour.
         */
        @Composable get() = rejectLabel
    
    // lambda$327622601
    private var sentRequestsTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "طلبات مرسلة", subtitle = "طلباتك التي تنتظر رد الطرف الآخر")
    }
    
    // lambda$327622601
    internal val `lambda$327622601`: @Composable LazyItemScope.() -> Unit
        /**
         * Fills a lazy-list item with the header for requests the user has sent.
         */
        @Composable get() = sentRequestsTitle
    
    // lambda$-276159260
    private var sentRequestsEmpty: @Composable LazyItemScope.() -> Unit = {
        EmptyInboxText(text = "لا توجد طلبات مرسلة قيد الانتظار")
    }
    
    // lambda$-276159260
    internal val `lambda$-276159260`: @Composable LazyItemScope.() -> Unit
        /**
         * Fills the empty state for the sent-requests section.
         */
        @Composable get() = sentRequestsEmpty
    
    // lambda$384436042
    private var recentHistoryTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "السجل الأخير", subtitle = "الطلبات المقبولة والمرفوضة خلال آخر 7 أيام")
    }
    
    // lambda$384436042
    internal val `lambda$384436042`: @Composable LazyItemScope.() -> Unit
        /**
         * The subtitle mentions a seven-day window only as text. Nothing here filters by date.
         */
        @Composable get() = recentHistoryTitle
    
    // lambda$-219345819
    private var recentHistoryEmpty: @Composable LazyItemScope.() -> Unit = {
        EmptyInboxText(text = "لا يوجد سجل لطلبات سابقة")
    }
    
    // lambda$-219345819
    internal val `lambda$-219345819`: @Composable LazyItemScope.() -> Unit
        /**
         * Fills the empty state for the history section.
         */
        @Composable get() = recentHistoryEmpty
    
    // lambda$-871515012
    private var openConversationLabel: @Composable RowScope.() -> Unit = {
        Text(text = "فتح المحادثة", color = ChatPalette.cyan, fontSize = 12.sp)
    }
    
    // lambda$-871515012
    internal val `lambda$-871515012`: @Composable RowScope.() -> Unit
        /**
         * Gives the open-conversation label in cyan at 12sp.
         */
        @Composable get() = openConversationLabel
    
    // lambda$1740816507
    private var myConversationsTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "محادثاتي الخاصة", subtitle = "ارجع إلى أي محادثة أو شارك رابطها")
    }
    
    // lambda$1740816507
    internal val `lambda$1740816507`: @Composable LazyItemScope.() -> Unit
        /**
         * Fills a lazy-list item with the header for the user's own private conversations.
         */
        @Composable get() = myConversationsTitle
    
    // lambda$1137034646
    private var myConversationsEmpty: @Composable LazyItemScope.() -> Unit = {
        EmptyInboxText(text = "لم تبدأ أي محادثة خاصة بعد")
    }
    
    // lambda$1137034646
    internal val `lambda$1137034646`: @Composable LazyItemScope.() -> Unit
        /**
         * Fills the empty state shown when the user has no private conversations yet.
         */
        @Composable get() = myConversationsEmpty
    
    // lambda$-1529880091
    private var openLabel: @Composable RowScope.() -> Unit = {
        Text(text = "فتح", fontSize = 12.sp)
    }
    
    // lambda$-1529880091
    internal val `lambda$-1529880091`: @Composable RowScope.() -> Unit
        /**
         * Sets no colour, so the text takes the content colour supplied by whatever slot hosts it.
         */
        @Composable get() = openLabel
    
    // lambda$-917692480
    private var inviteLabel: @Composable RowScope.() -> Unit = {
        Text(text = "دعوة", color = ChatPalette.cyan, fontSize = 12.sp)
    }
    
    // lambda$-917692480
    internal val `lambda$-917692480`: @Composable RowScope.() -> Unit
        /**
         * Gives the invite label in cyan at 12sp.
         */
        @Composable get() = inviteLabel
    
    // lambda$39835777
    private var createConversationLinkContent: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.cl_room_message_circle),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(7.dp))
        Text(text = "إنشاء رابط محادثة", fontSize = 12.sp)
    }
    
    // lambda$39835777
    internal val `lambda$39835777`: @Composable RowScope.() -> Unit
        /**
         * Lays out an 18dp icon, a 7dp gap and 12sp text in the row. The icon's null
         * contentDescription makes it decorative to accessibility services, so the text alone
         * carries the meaning.
         */
        @Composable get() = createConversationLinkContent
    
    // lambda$906993196
    private var searchPlaceholder: @Composable () -> Unit = {
        Text(text = "ابحث بالاسم (a1 أو b1)")
    }
    
    // lambda$906993196
    internal val `lambda$906993196`: @Composable () -> Unit
        /**
         * Has no receiver because it fills a slot that takes a plain composable. The a1 and b1 in
         * the hint are literal example names.
         */
        @Composable get() = searchPlaceholder
    
    // lambda$-32633162
    private var noMatchingPeopleText: @Composable LazyItemScope.() -> Unit = {
        EmptyInboxText(text = "لا يوجد أشخاص مطابقون متصلون الآن")
    }
    
    // lambda$-32633162
    internal val `lambda$-32633162`: @Composable LazyItemScope.() -> Unit
        /**
         * Fills the empty state for a people search that matches no one who is currently online.
         */
        @Composable get() = noMatchingPeopleText
    
    // lambda$1535412858
    private var requestConversationLabel: @Composable RowScope.() -> Unit = {
        Text(text = "طلب محادثة", fontSize = 11.sp)
    }
    
    // lambda$1535412858
    internal val `lambda$1535412858`: @Composable RowScope.() -> Unit
        /**
         * Uses 11sp, one step smaller than the 12sp labels elsewhere in this object.
         */
        @Composable get() = requestConversationLabel
    
    // lambda$264400922
    private var listItemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(10.dp))
    }
    
    // lambda$264400922
    internal val `lambda$264400922`: @Composable LazyItemScope.() -> Unit
        /**
         * Emits a 10dp vertical gap as its own lazy-list item.
         */
        @Composable get() = listItemSpacer
}
