/*
 * Root Compose screen of the chat app. It collects the view model's flows and, from the session
 * state, picks a splash, the sign-in form, or the signed-in layout with drawer, top bar and home
 * or room content. At most one sheet is open at a time, named by a single string that open() sets
 * along with its starting tab. A LaunchedEffect keyed on that name loads data for the hub, direct
 * and checkout sheets. The access sheet, the message actions, the private thread and the
 * confirmation dialogs are driven by their own state and can appear over a sheet. Runtime
 * permissions all pass through ask(), which either runs an action at once or keeps it until the
 * user answers.
 */
package com.alneto.android.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.alneto.android.R
import com.alneto.android.data.ChatMessage
import com.alneto.android.data.ChatRoom
import com.alneto.android.ui.`ComposableSingletons$ChatFeaturesUIKt` as F
import com.alneto.android.ui.`ComposableSingletons$ChatLiveAppKt` as S
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The main screen: a splash while the session loads, the sign-in screen, or the drawer, top bar and
 * home or room content; the sheets and dialogs sit on top and are opened by name.
 */
@Composable
fun ChatLiveApp(viewModel: ChatViewModel, appLockAvailable: Boolean, appLockEnabled: Boolean, onAppLockChange: (Boolean) -> Unit) {
    val state by viewModel.state.collectAsState()
    val direct by viewModel.direct.collectAsState()
    val explore by viewModel.explore.collectAsState()
    val call by viewModel.media.state.collectAsState()
    val google by viewModel.canSignInGoogle.collectAsState()
    val callRequested by viewModel.callOpenRequested.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val listState = rememberLazyListState()
    // The room waiting for access is handed to every RoomClickAction. While it is non-null,
    // RoomAccessSheet is shown for it, and it is cleared whenever the current room changes.
    val pendingAccessRoom = remember { mutableStateOf<ChatRoom?>(null) }
    // This state is shared with RoomScreen and MessageBubble. A bubble's options button sets it, a
    // non-null value shows MessageActionsSheet, and dismissing the sheet resets it to null.
    val actionMessage = remember { mutableStateOf<ChatMessage?>(null) }
    // An empty string means no sheet is open. Any other value is matched by the when block below
    // and by the loading effect, and a name neither of them knows shows nothing.
    var sheet by remember { mutableStateOf("") }
    // The tab is passed only to the hub and direct sheets. open() resets it to empty when no tab
    // is given.
    var tab by remember { mutableStateOf("") }
    var menu by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // This holds the message waiting for delete confirmation, as opposed to actionMessage, which
    // holds the message whose actions are showing.
    var deleting by remember { mutableStateOf<ChatMessage?>(null) }
    var loggingOut by remember { mutableStateOf(false) }
    // The user counts as in a room whenever the current room slug is non-blank. This controls the
    // back handler, the call and member entries, and whether the home screen or the room screen is
    // shown.
    val inRoom = state.currentRoom.isNotBlank()
    // Opening a sheet also closes the overflow menu, so menu items that call open() need not close
    // it themselves.
    fun open(name: String, initialTab: String = "") { sheet = name; tab = initialTab; menu = false }
    // The trailing () runs the click action at once. Unlike a drawer row, this also clears the
    // open sheet, so choosing a room from the hub or direct sheet lands in the room.
    val openRoom = { room: ChatRoom -> RoomClickAction(room, viewModel::selectRoom, scope, pendingAccessRoom, drawerState)(); sheet = "" }
    // Plain text is shared through the system chooser with no title.
    val share = { text: String -> context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null)) }
    // Runs the action at once when every permission is held, otherwise after the user grants them.
    val granted = remember { mutableStateOf({}) }
    // The stored action runs only if every requested permission came back granted. Otherwise an
    // error is reported and the action is dropped.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (it.values.all { ok -> ok }) granted.value() else viewModel.reportError("الإذن مطلوب")
    }
    // Only one pending action is stored. If a second request starts before the first result
    // arrives, the second action replaces the first.
    val ask = { names: List<String>, then: () -> Unit ->
        if (names.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) then() else { granted.value = then; permissions.launch(names.toTypedArray()) }
    }
    // Both the result code and the data are passed to beginScreenShare, including when the user
    // declined the capture prompt.
    val screenShare = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { viewModel.beginScreenShare(it.resultCode, it.data) }

    // This runs each time the sheet name changes, including closing to "" and reopening. Switching
    // tabs inside an already open hub or direct sheet keeps the same name and does not reload.
    LaunchedEffect(sheet) {
        when (sheet) {
            "hub" -> viewModel.refreshPersonal()
            "direct" -> viewModel.refreshDirect()
            "checkout" -> LoadCheckoutAction(viewModel)()
        }
    }
    // Both keys are watched, so a request that arrives before sign-in is acted on once loggedIn
    // turns true. Consuming the request resets the flag so the panel is not opened again.
    LaunchedEffect(direct.openPanelRequested, state.loggedIn) { if (direct.openPanelRequested && state.loggedIn) { open("direct", DIRECT_TAB_REQUESTS); viewModel.consumeDirectPanelRequest() } }
    // Works the same way as the direct panel request: it waits for sign-in, opens the call sheet
    // once, then consumes the flag.
    LaunchedEffect(callRequested, state.loggedIn) { if (callRequested && state.loggedIn) { open("call"); viewModel.consumeCallPanel() } }
    // Any change of room, including going home, drops a pending access sheet.
    LaunchedEffect(state.currentRoom) { pendingAccessRoom.value = null }
    // The rooms are refreshed each time loggedIn becomes true, which includes after switching
    // accounts.
    LaunchedEffect(state.loggedIn) { if (state.loggedIn) viewModel.refresh() }
    // The speaking ring of each participant follows the sampled remote audio levels.
    LaunchedEffect(call.active) { while (call.active) { delay(700); viewModel.media.sampleRemoteSpeech() } }
    // Back is intercepted only while the drawer is open or a room is shown. It closes the drawer
    // first and otherwise leaves the room. On the home screen with the drawer closed, back falls
    // through to the system.
    BackHandler(drawerState.isOpen || inRoom) { if (drawerState.isOpen) scope.launch(block = CloseDrawerAction(drawerState)) else viewModel.goHome() }

    MaterialTheme(colorScheme = darkColorScheme(primary = ChatPalette.accent, secondary = ChatPalette.cyan, background = ChatPalette.background, onBackground = ChatPalette.ink, surface = ChatPalette.panel, onSurface = ChatPalette.ink, surfaceContainer = ChatPalette.raised, onSurfaceVariant = ChatPalette.muted, error = ChatPalette.danger)) {
        Surface(Modifier.fillMaxSize(), color = ChatPalette.background) {
            // Loading is checked before loggedIn, so the splash hides both the sign-in form and
            // the drawer until the session is known.
            if (state.loading) {
                Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                    Image(painterResource(R.drawable.logo), null, Modifier.size(96.dp))
                    CircularProgressIndicator(color = ChatPalette.accent)
                }
            } else if (!state.loggedIn) {
                // The sign-in form can open the accounts and checkout sheets. That works while
                // signed out because sheets are drawn outside this branch.
                SignInScreen(state, google, viewModel, { open("accounts") }) { open("checkout") }
            } else ModalNavigationDrawer(drawerState = drawerState, drawerContent = {
                ModalDrawerSheet(drawerContainerColor = ChatPalette.panel) {
                    Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 10.dp)) {
                        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Image(painterResource(R.drawable.logo), null, Modifier.size(34.dp))
                            Text(state.nickname, Modifier.weight(1f).padding(horizontal = 8.dp), fontWeight = FontWeight.Bold, maxLines = 1)
                            // This reloads the room list and also repeats the explore search with
                            // its current query and category.
                            IconButton({ viewModel.refresh(); viewModel.searchRooms(explore.query, explore.category) }, content = S.refreshRoomsIcon)
                            TextButton({ scope.launch(block = CloseDrawerAction(drawerState)) }, content = S.closeDrawerLabel)
                        }
                        // Each entry gets its own close action. DrawerItem runs open() first and
                        // then launches the close.
                        DrawerItem(CloseDrawerAction1(drawerState)::invoke, { open("hub", HUB_TAB_FRIENDS) }, S.friendsAndFavoritesLabel)
                        DrawerItem(CloseDrawerAction2(drawerState)::invoke, { open("direct", DIRECT_TAB_NEW) }, S.startChatLabel)
                        // Every keystroke searches again with the current category. The local
                        // query feeds the chips and the search, while explore.query decides which
                        // list is shown.
                        OutlinedTextField(query, { query = it; viewModel.searchRooms(it, explore.category) }, Modifier.fillMaxWidth().padding(horizontal = 12.dp), placeholder = S.roomSearchPlaceholder, leadingIcon = S.searchIcon, singleLine = true)
                        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The first value of each pair is the category id sent to searchRooms.
                            // The second is the label displayed on the chip.
                            listOf("all" to "الكل", "official" to "رسمية", "community" to "المجتمع").forEach { (id, label) ->
                                FilterChip(explore.category == id, { viewModel.searchRooms(query, id) }, { Text(label, fontSize = 11.sp) })
                            }
                        }
                        if (explore.loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = ChatPalette.accent)
                        explore.error?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = ChatPalette.danger, fontSize = 11.sp) }
                        (if (explore.query.isEmpty() && explore.category == "all") state.rooms else explore.rooms).forEach { room ->
                            Row(Modifier.fillMaxWidth().background(if (room.slug == state.currentRoom) ChatPalette.raised else Color.Transparent).clickable(onClick = RoomClickAction(room, viewModel::selectRoom, scope, pendingAccessRoom, drawerState)).padding(horizontal = 18.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(painterResource(roomArtwork(room.slug, room.title, !room.canJoin)), null, Modifier.size(20.dp), tint = ChatPalette.accentHover)
                                Text(room.title, Modifier.weight(1f).padding(horizontal = 10.dp), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // The badge checks a pending request first, then joinability. A
                                // room with a pending request shows the hourglass even if it could
                                // be joined, an open room shows its online count, and anything
                                // else shows a lock.
                                Text(if (room.requestStatus == "pending") "⏳" else if (room.canJoin) "${room.online}" else "🔒", color = ChatPalette.muted, fontSize = 11.sp)
                            }
                        }
                        // Shown only when the search reports more results and at least one has
                        // arrived. It calls searchRooms again with the same query and category and
                        // true.
                        if (explore.hasMore && explore.rooms.isNotEmpty()) TextButton({ viewModel.searchRooms(explore.query, explore.category, true) }, Modifier.padding(horizontal = 8.dp)) { Text("المزيد") }
                        // The profile entry needs a non-null account object.
                        if (state.account != null) DrawerItem(CloseDrawerAction3(drawerState)::invoke, { open("profile") }, S.profileLabel)
                        DrawerItem(CloseDrawerAction4(drawerState)::invoke, { open("create") }, S.createRoomLabel)
                        // Delete is offered only when the current room appears in state.rooms with
                        // canDelete set.
                        if (state.rooms.any { it.slug == state.currentRoom && it.canDelete }) DrawerItem(CloseDrawerAction5(drawerState)::invoke, { open("delete") }, S.deleteRoomLabel)
                        // This entry has no close action, so the drawer stays open during Google
                        // sign-in.
                        if (google) DrawerItem(null, { viewModel.signInWithGoogle(context) }, S.linkGoogleLabel)
                        // A direct room is shared through a fresh invite link, shown in the direct sheet.
                        if (inRoom) DrawerItem(CloseDrawerAction6(drawerState)::invoke, {
                            // Direct rooms are recognised by the "direct-" slug prefix. Any other
                            // room is shared as a fixed web address built from its slug.
                            if (state.currentRoom.startsWith("direct-")) { viewModel.shareDirectRoom(state.currentRoom); open("direct", DIRECT_TAB_CHATS) } else share("https://rooms.example/ar/room/${state.currentRoom}")
                        }, S.shareRoomLinkLabel)
                        DrawerItem(CloseDrawerAction7(drawerState)::invoke, { open("checkout") }, S.subscriptionsLabel)
                        DrawerItem(CloseDrawerAction8(drawerState)::invoke, { open("accounts") }, S.myAccountsLabel)
                        // On API 33 and up, turning notifications on first asks for
                        // POST_NOTIFICATIONS, and the setting is enabled only after the grant.
                        // Turning them off, or any change below API 33, is applied directly.
                        SwitchRow("الإشعارات", state.notificationsEnabled, true) { on ->
                            if (on && Build.VERSION.SDK_INT >= 33) ask(listOf(Manifest.permission.POST_NOTIFICATIONS)) { viewModel.setNotificationsAllowed(true) } else viewModel.setNotificationsAllowed(on)
                        }
                        // A status line under the switch appears only when the background
                        // notification status is non-blank.
                        if (state.backgroundNotificationStatus.isNotBlank()) Text(state.backgroundNotificationStatus, Modifier.padding(horizontal = 18.dp), color = ChatPalette.muted, fontSize = 10.sp)
                        // The app lock switch is disabled when app lock is not available, but
                        // still shows whether it is enabled.
                        SwitchRow("قفل التطبيق", appLockEnabled, appLockAvailable, onAppLockChange)
                        // Logging out only raises the confirmation dialog drawn at the end of this
                        // screen.
                        DrawerItem(null, { loggingOut = true }, S.logoutLabel)
                    }
                }
            }) {
                Scaffold(containerColor = ChatPalette.background, topBar = {
                    TopAppBar(
                        title = { AnimatedContent(state.title, content = S.titleText) },
                        navigationIcon = { IconButton({ scope.launch(block = OpenDrawerTopBarAction(drawerState)) }) { Icon(painterResource(R.drawable.ic_menu), "القائمة") } },
                        actions = {
                            if (inRoom) IconButton({ open("call") }) { Icon(painterResource(R.drawable.ic_video), "المكالمة", tint = if (call.active) ChatPalette.success else ChatPalette.ink) }
                            Box {
                                // The overflow menu's open flag is the local menu state. Entries
                                // that call open() close it through that function.
                                IconButton({ menu = true }, content = S.roomOptionsIcon)
                                DropdownMenu(menu, { menu = false }) {
                                    DropdownMenuItem(S.switchAccountLabel, { open("accounts") })
                                    // Home does not go through open(), so it closes the menu
                                    // itself.
                                    DropdownMenuItem(S.homeLabel, { menu = false; viewModel.goHome() })
                                    // Explore closes the menu itself and then opens the drawer,
                                    // where the room search lives.
                                    DropdownMenuItem(S.exploreRoomsLabel, { menu = false; scope.launch(block = OpenDrawerAction(drawerState)) })
                                    DropdownMenuItem(S.mySpaceLabel, { open("hub", HUB_TAB_FRIENDS) })
                                    if (inRoom) DropdownMenuItem(S.roomMembersLabel, { open("members") })
                                    if (inRoom) DropdownMenuItem(S.whispersLabel, { open("whispers") })
                                }
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = ChatPalette.panel),
                    )
                }) { padding ->
                    Column(Modifier.padding(padding).consumeWindowInsets(padding).imePadding()) {
                        // When disconnected, a banner appears above the content with a retry
                        // button.
                        if (!state.connected) Row(Modifier.fillMaxWidth().background(ChatPalette.raised).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(painterResource(R.drawable.ic_wifi_off), null, Modifier.size(18.dp), tint = ChatPalette.warning)
                            Text("غير متصل", Modifier.weight(1f).padding(8.dp), color = ChatPalette.warning, fontSize = 12.sp)
                            TextButton(RetryConnectionAction(viewModel), content = S.reconnectLabel)
                        }
                        // The error line clears the error when tapped.
                        ErrorLine(state.error, viewModel::clearError)
                        if (!inRoom) {
                            // The home screen's shortcuts open the direct sheet on its new, chats
                            // or requests tab and the hub on friends or favorites. It also shows
                            // direct.pendingCount.
                            ChatHomeScreen(state.nickname, state.connected, direct.pendingCount, { scope.launch(block = OpenDrawerInnerAction(drawerState)) }, { open("direct", DIRECT_TAB_NEW) }, { open("direct", DIRECT_TAB_CHATS) }, { open("hub", HUB_TAB_FRIENDS) }, { open("hub", HUB_TAB_FAVORITES) }) { open("direct", DIRECT_TAB_REQUESTS) }
                        } else RoomScreen(state, viewModel, listState, actionMessage, ask)
                    }
                }
            }
        }

        // One close lambda is shared by every sheet and clears the sheet name.
        val close = { sheet = "" }
        when (sheet) {
            "accounts" -> AccountSwitcherSheet(state.savedAccounts, state.nickname, state.account != null, state.busy, viewModel::switchSavedAccount, viewModel::addAnotherAccount, viewModel::removeSavedAccount, viewModel::logout, viewModel::logoutAllAccounts, close)
            "profile" -> state.account?.let { AccountProfileSheet(it, state.busy, close, viewModel::updateProfile, viewModel::changePassword) }
            "create" -> CreateRoomSheet(state.busy, close) { title, description, kind, policy, password -> viewModel.createRoom(title, description, kind, policy, password); close() }
            "delete" -> ConfirmRoomDeletionDialog(state.title, close) { viewModel.deleteCurrentRoom(); close() }
            "hub" -> PersonalHubSheet(viewModel.personal.collectAsState().value, tab, close, viewModel::refreshPersonal, openRoom, viewModel::toggleFavorite, { open("direct", DIRECT_TAB_CHATS) }, viewModel::requestDirect)
            "direct" -> DirectConversationsSheet(direct, tab, { viewModel.clearDirectLink(); close() }, viewModel::refreshDirect, viewModel::searchPeople, viewModel::createDirect, viewModel::requestDirect, viewModel::decideDirect, openRoom, viewModel::shareDirectRoom) { share(it); viewModel.clearDirectLink() }
            "checkout" -> SubscriptionCheckoutSheet(viewModel.checkout.collectAsState().value, state.account?.optString("email").orEmpty(), close, LoadCheckoutAction(viewModel), viewModel::submitCheckout, viewModel::checkCheckoutStatus, viewModel::clearCheckoutError, viewModel::startNewCheckout)
            "call" -> NativeCallSheet(
                call, state.rooms.firstOrNull { it.slug == state.currentRoom }, viewModel.media, state.selfPeerId, viewModel::togglePeerAudio, state.busy, close,
                { ask(listOf(Manifest.permission.RECORD_AUDIO)) { viewModel.joinCall(false) } },
                { ask(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)) { viewModel.joinCall(true) } },
                viewModel::toggleCallMicrophone, { ask(listOf(Manifest.permission.CAMERA), viewModel::toggleCallCamera) }, viewModel::toggleCallSpeaker,
                { if (call.screenSharing) viewModel.stopScreenShare() else screenShare.launch(context.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()) },
                viewModel::leaveCall,
            )
            "members" -> RoomSearchSheet(S.roomMembersLabel, state.members, state.messages, { viewModel.openPrivate(it); close() }, { scope.launch(block = ScrollToItemAction(listState, state.messages.indexOf(it))); close() }, close)
            "whispers" -> RoomSearchSheet(S.whispersLabel, state.members.filter { it.peerId in state.privateMessages }, emptyList(), { viewModel.openPrivate(it); close() }, {}, close)
        }
        // The access sheet's dismiss clears the pending room. Its other two callbacks unlock the
        // room or request access, passing on what the sheet supplies.
        pendingAccessRoom.value?.let { room -> RoomAccessSheet(room, state.busy, { pendingAccessRoom.value = null }, { viewModel.unlockRoom(room, it) }) { viewModel.requestRoomAccess(room, it) } }
        // Delete only records the message in deleting. The sheet then dismisses itself, clearing
        // actionMessage, and the confirmation dialog below takes over.
        actionMessage.value?.let { m -> MessageActionsSheet(m, { viewModel.replyTo(m) }, OpenAttachmentAction(viewModel, m), { deleting = m }, { viewModel.reactTo(m, it) }) { actionMessage.value = null } }
        // The private thread shows whenever privatePeer is set. Closing it calls
        // openPrivate(null).
        state.privatePeer?.let { PrivateChatSheet(it, state.privateMessages[it.peerId].orEmpty(), viewModel::privateSend) { viewModel.openPrivate(null) } }
        // The confirmation flag is cleared before logout is called, and cancelling only clears the
        // flag.
        if (loggingOut) ConfirmDialog(S.logoutLabel, S.cancelLogoutLabel, { loggingOut = false; viewModel.logout() }) { loggingOut = false }
        // Deletion happens only after confirmation, and cancelling simply forgets the message.
        deleting?.let { m -> ConfirmDialog(F.deleteMessageRow, S.cancelDeleteLabel, { deleting = null; viewModel.deleteOwnMessage(m) }) { deleting = null } }
    }
}

/**
 * One form for guest, password, register, code and Google sign-in; a pending e-mail switches it to
 * the code step (verification after registering, or sign-in by code).
 */
@Composable
private fun SignInScreen(state: ChatUiState, google: Boolean, viewModel: ChatViewModel, onAccounts: () -> Unit, onCheckout: () -> Unit) {
    // The nickname is re-seeded whenever the suggested guest name changes, which discards the
    // user's edits.
    var nickname by remember(state.suggestedGuestName) { mutableStateOf(state.suggestedGuestName) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    val context = LocalContext.current
    // Verification after registering takes precedence over sign-in by code when both e-mails are
    // set.
    val pending = state.verificationEmail ?: state.otpEmail
    val wide = Modifier.fillMaxWidth()
    Column(Modifier.fillMaxSize().systemBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp), Arrangement.spacedBy(10.dp), Alignment.CenterHorizontally) {
        Image(painterResource(R.drawable.logo), null, Modifier.size(72.dp))
        Text("شات لايف", color = ChatPalette.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        ErrorLine(state.error, viewModel::clearError)
        if (pending != null) {
            Text(pending, color = ChatPalette.muted)
            // The code field keeps digits only, at most six. For example, "12a3 456789" becomes
            // "123456".
            OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) }, wide, label = S.codeLabel, singleLine = true)
            // The same button verifies a new account or completes sign-in by code, depending on
            // which pending e-mail is set.
            Button({ if (state.verificationEmail != null) viewModel.verifyEmail(pending, code) else viewModel.loginOtp(pending, code) }, wide, !state.busy) { Text("تأكيد") }
            TextButton({ if (state.verificationEmail != null) viewModel.resendVerification() else viewModel.requestOtp(pending) }, enabled = !state.busy, content = S.resendCodeLabel)
            TextButton(viewModel::returnToLogin) { Text("رجوع") }
        } else {
            // The nickname is cut to 40 characters. It is used both for guest entry and for
            // registering.
            OutlinedTextField(nickname, { nickname = it.take(40) }, wide, label = S.nicknameLabel, singleLine = true)
            Button({ viewModel.guest(nickname) }, wide, !state.busy, content = S.guestLabel)
            // The e-mail is trimmed on every change, so leading or trailing spaces never stay in
            // the field.
            OutlinedTextField(email, { email = it.trim() }, wide, label = S.emailLabel, singleLine = true)
            OutlinedTextField(password, { password = it }, wide, label = S.passwordLabel, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            Row(wide, Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ viewModel.member(email, password) }, Modifier.weight(1f), !state.busy, content = S.haveAccountLabel)
                OutlinedButton({ viewModel.register(email, nickname, password) }, Modifier.weight(1f), !state.busy, content = S.createAccountLabel)
            }
            // Sign-in by code sends whatever is in the e-mail field.
            TextButton({ viewModel.requestOtp(email) }, enabled = !state.busy, content = S.codeSignInLabel)
            if (google) OutlinedButton({ viewModel.signInWithGoogle(context) }, wide, !state.busy, content = S.googleSignInLabel)
            // The account manager is offered only when saved accounts exist.
            if (state.savedAccounts.isNotEmpty()) TextButton(onAccounts, content = S.manageAccountsLabel)
            // Going back to the previous account is offered only while an extra account is being
            // added.
            if (state.addingAccount) TextButton(viewModel::cancelAddAccount, enabled = !state.busy, content = S.previousAccountLabel)
            TextButton(onCheckout, content = S.plansLabel)
        }
        // A spinner is shown while busy, and every action button above is disabled at the same
        // time.
        if (state.busy) CircularProgressIndicator(color = ChatPalette.accent)
    }
}

/**
 * Messages of the current room, following the newest one while the reader is at the bottom, and the
 * composer: per-room drafts, attachments and voice notes recorded here and reviewed before sending.
 */
@Composable
private fun RoomScreen(state: ChatUiState, viewModel: ChatViewModel, listState: LazyListState, actionMessage: MutableState<ChatMessage?>, ask: (List<String>, () -> Unit) -> Unit) {
    // Context is needed for the draft store, the recorder, its temp file and permission checks.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages = state.messages
    // Counts newest messages that arrived while the reader was away from the bottom. It is handed
    // to ScrollToBottomOnEntry as well.
    val unread = remember { mutableIntStateOf(0) }
    // True when the last visible index is below total - 2. With 10 items, seeing index 8 hides the
    // button (8 < 8 is false), while seeing index 7 shows it. An empty list gives -1 < -2, which
    // is false.
    val showJump = remember { derivedStateOf { listState.layoutInfo.run { (visibleItemsInfo.lastOrNull()?.index ?: -1) < totalItemsCount - 2 } } }
    // This reruns on entering a room and whenever history loading starts or stops.
    LaunchedEffect(state.currentRoom, state.historyLoading, block = ScrollToBottomOnEntry(state, listState, unread))
    // Keyed on the newest message's id, so it fires once per new last message. Unread grows only
    // when the reader is away from the bottom, before the delayed scroll runs.
    LaunchedEffect(messages.lastOrNull()?.id) { if (showJump.value) unread.intValue++; ScrollToNewestAfterDelay(state, listState, showJump)(this) }
    val drafts = remember { RoomDraftStore(context) }
    // The draft owner is the account e-mail, or the nickname when the e-mail is missing or blank,
    // combined with the current room.
    val draftKey = activeRoomDraftKey(state.account?.optString("email")?.ifBlank { null } ?: state.nickname, state.currentRoom)
    // A new key reloads the stored draft. A null key gives an empty field that is never saved.
    var text by remember(draftKey) { mutableStateOf(draftKey?.let(drafts::read).orEmpty()) }
    // Every edit is written to the draft store at once, so a draft survives leaving the room.
    val edit = { value: String -> text = value; draftKey?.let { drafts.save(it, value) } }
    // Cancelling the picker returns null, which is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(viewModel::attach) }
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var recording by remember { mutableStateOf<File?>(null) }
    var review by remember { mutableStateOf<File?>(null) }
    // Releases any recorder still running when the room screen leaves the composition.
    DisposableEffect(Unit) { onDispose { recorder?.release() } }
    // Toggles recording. If a recorder is running it is stopped and its file goes to review.
    // Otherwise the microphone permission is asked for and a new recording starts.
    val record = {
        val active = recorder
        recorder = null
        if (active != null) {
            // MediaRecorder's stop throws when nothing usable was recorded. In that case an error
            // is reported instead of opening the review.
            if (runCatching { active.stop() }.isSuccess) review = recording else viewModel.reportError("تعذّر التسجيل")
            // The recorder is released whether stop succeeded or not, and it was already cleared
            // from state above.
            active.release()
        } else ask(listOf(Manifest.permission.RECORD_AUDIO)) {
            runCatching {
                // The temp file lives in the cache directory and is kept in recording so the stop
                // branch can hand it to review.
                val file = File.createTempFile("voice", ".m4a", context.cacheDir).also { recording = it }
                // API 31 and later use the constructor that takes a Context.
                recorder = (if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()).apply {
                    // MediaRecorder needs this order: source, format, encoder, output file,
                    // prepare, start. Any failure on the way is caught below and reported.
                    setAudioSource(MediaRecorder.AudioSource.MIC); setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    setOutputFile(file.path); prepare(); start()
                }
            }.onFailure { viewModel.reportError("تعذّر التسجيل") }
        }
    }
    // Sending closes the review and passes the file on. Retaking, or dismissing the dialog,
    // deletes the file.
    review?.let { file -> VoiceReviewDialog({ review = null; viewModel.sendVoiceNote(file) }) { review = null; file.delete() } }

    Column(Modifier.fillMaxSize()) {
        if (state.historyLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = ChatPalette.accent)
        Box(Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Items are keyed by message id. Tapping a quote scrolls to the quoted message
                // only when it is in the loaded list, that is when the index is 0 or more.
                items(messages, key = { it.id }) { m ->
                    MessageBubble(m, state, viewModel, actionMessage) { messages.indexOfFirst { it.id == m.replyTo }.takeIf { it >= 0 }?.let { scope.launch(block = ScrollToItemAction(listState, it)) } }
                }
            }
            // The jump button scrolls to the last message and shows the unread count only when it
            // is above zero.
            if (showJump.value && messages.isNotEmpty()) SmallFloatingActionButton({ scope.launch(block = ScrollToItemAction(listState, messages.lastIndex)) }, Modifier.align(Alignment.BottomEnd).padding(12.dp)) { Text("↓ ${unread.intValue.takeIf { it > 0 } ?: ""}") }
        }
        // While a reply is pending, a banner shows the quoted name and body, and ✕ cancels the
        // reply.
        state.replyTo?.let {
            Row(Modifier.fillMaxWidth().background(ChatPalette.raised).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("↩ ${it.nickname}: ${it.body}", Modifier.weight(1f), color = ChatPalette.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                TextButton({ viewModel.replyTo(null) }) { Text("✕") }
            }
        }
        Row(Modifier.fillMaxWidth().background(ChatPalette.panel).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A spinner replaces the attach button during an upload, so a second pick cannot start
            // meanwhile.
            if (state.uploading) CircularProgressIndicator(Modifier.padding(8.dp).size(24.dp), ChatPalette.accent)
            else IconButton({ picker.launch("*/*") }) { Icon(painterResource(R.drawable.ic_attach), "إرفاق ملف", tint = ChatPalette.muted) }
            // Input is cut to 2000 characters and saved as the draft on each change.
            OutlinedTextField(text, { edit(it.take(2000)) }, Modifier.weight(1f), placeholder = { Text("اكتب رسالة") }, maxLines = 4)
            // The icon, its description and its tint switch between stop and microphone based on
            // whether a recorder exists.
            IconButton(record) { Icon(painterResource(if (recorder != null) R.drawable.ic_stop else R.drawable.ic_microphone), if (recorder != null) "إيقاف التسجيل" else "تسجيل صوتي", tint = if (recorder != null) ChatPalette.danger else ChatPalette.cyan) }
            // The field and the draft are cleared only when sendMessage returns true. Otherwise
            // the text stays for another try.
            IconButton({ if (viewModel.sendMessage(text)) edit("") }) { Icon(painterResource(R.drawable.ic_send), "إرسال", tint = ChatPalette.accent) }
        }
    }
}

/**
 * Draws one message bubble: the sender and options button, an optional quote, then a voice player,
 * an image preview or an attachment link, the body, and the reaction chips. The options button
 * stores the message in actionMessage, which opens the actions sheet.
 */
@Composable
private fun MessageBubble(m: ChatMessage, state: ChatUiState, viewModel: ChatViewModel, actionMessage: MutableState<ChatMessage?>, onQuote: () -> Unit) {
    // A message counts as voice only when its MIME type starts with "audio/" and it has a media
    // id.
    val voice = m.mime?.startsWith("audio/") == true && m.mediaId != null
    val playing = voice && state.playingAudioId == m.mediaId
    // The preview is looked up by media id and stays null until a bitmap for it is in
    // imagePreviews.
    val preview = m.mediaId?.let(state.imagePreviews::get)
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start) {
        Column(Modifier.widthIn(max = 300.dp).background(if (m.mine) ChatPalette.panelAlt else ChatPalette.raised, RoundedCornerShape(14.dp)).padding(horizontal = 10.dp, vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(m.nickname, color = ChatPalette.accentHover, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                IconButton(SetActionMessageAction(m, actionMessage), Modifier.size(28.dp), content = if (m.mediaId != null) S.mediaMessageOptionsIcon else S.messageOptionsIcon)
            }
            if (m.replyTo != null) Text("↩ ${m.replyName.orEmpty()}: ${m.replyBody.orEmpty()}", Modifier.clickable(onClick = onQuote).background(ChatPalette.background, RoundedCornerShape(8.dp)).padding(6.dp), color = ChatPalette.muted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The first matching branch wins: voice, then an image preview, then a generic
            // attachment link.
            when {
                voice -> Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(ToggleVoicePlaybackAction(viewModel, m)) { Icon(painterResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play), if (playing) "إيقاف" else "تشغيل", tint = ChatPalette.cyan) }
                    // Progress is position divided by a duration of at least 1, so a zero duration
                    // cannot divide by zero. For example, 3000 / 12000 gives 0.25.
                    if (playing) LinearProgressIndicator({ state.audioPosition / state.audioDuration.coerceAtLeast(1).toFloat() }, Modifier.width(120.dp))
                }
                preview != null -> Image(preview.asImageBitmap(), m.body, Modifier.heightIn(max = 220.dp).clickable(onClick = OpenAttachmentAction(viewModel, m)))
                m.mediaId != null -> TextButton(OpenAttachmentAction(viewModel, m), content = F.openAttachmentRow)
            }
            if (m.body.isNotBlank()) Text(m.body, color = ChatPalette.ink)
            // Own reaction chips use the accent color. Tapping any chip reacts with that emoji
            // through reactTo.
            if (m.reactions.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                m.reactions.forEach { (emoji, count) ->
                    Text("$emoji $count", Modifier.background(if (emoji == m.myReaction) ChatPalette.accent else ChatPalette.background, RoundedCornerShape(10.dp)).clickable { viewModel.reactTo(m, emoji) }.padding(horizontal = 6.dp, vertical = 2.dp), fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * A drawer entry: runs its action, then closes the drawer with its close action, if it has one.
 */
@Composable
private fun DrawerItem(close: (suspend () -> Unit)?, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // Each drawer entry has its own scope, in which the close action is launched after onClick has
    // run.
    val scope = rememberCoroutineScope()
    Row(Modifier.fillMaxWidth().clickable { onClick(); close?.let { scope.launch { it() } } }.padding(horizontal = 18.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically, content = content)
}

/**
 * The whole row is toggleable. The Switch gets no change handler, so it only shows the state, and
 * enabled greys out both.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, enabled, onValueChange = onChange).padding(horizontal = 18.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 12.sp)
        Switch(checked, null, enabled = enabled)
    }
}

/**
 * Nothing is drawn when error is null. Tapping the line calls onClear.
 */
@Composable
private fun ErrorLine(error: String?, onClear: () -> Unit) {
    if (error != null) Text(error, Modifier.fillMaxWidth().background(ChatPalette.raised, RoundedCornerShape(10.dp)).clickable(onClick = onClear).padding(12.dp), color = ChatPalette.warning, fontSize = 13.sp)
}

/**
 * Back or a tap outside calls onDismiss, the same as the cancel button.
 */
@Composable
private fun ConfirmDialog(confirm: @Composable RowScope.() -> Unit, dismiss: @Composable RowScope.() -> Unit, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(onDismiss, { TextButton(onConfirm, content = confirm) }, dismissButton = { TextButton(onDismiss, content = dismiss) }, containerColor = ChatPalette.panel)
}
