/*
 * Builds the in-room audio and video call bottom sheet in Jetpack Compose. NativeCallSheet reads a
 * NativeCallState snapshot and the room's ChatRoom trial fields and draws the matching controls.
 * It never changes call state itself: every action goes back to the caller through a lambda, and
 * it reads only eglContext from the engine. Remote peers are drawn by ParticipantCard. Every
 * video, local or remote, goes through WebRtcTile, which puts a WebRTC SurfaceViewRenderer inside
 * an AndroidView, attaches it to the track when created and detaches and releases it when
 * disposed. A one-second ticker keeps the trial countdown and the join buttons' enabled state
 * current.
 */
package com.alneto.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.alneto.android.R
import com.alneto.android.data.ChatRoom
import kotlinx.coroutines.delay
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Short names for the palette colours used most often; other colours are read from ChatPalette
 * directly.
 */
private val Ink = ChatPalette.ink
private val Panel = ChatPalette.panel
private val PanelAlt = ChatPalette.raised
private val Cyan = ChatPalette.cyan
private val Muted = ChatPalette.muted

/**
 * Draws one video track in a rounded box with the caption below it; compact selects a height of
 * 134dp instead of 200dp.
 */
@Composable
fun WebRtcTile(track: VideoTrack, egl: EglBase.Context, name: String, mirror: Boolean, compact: Boolean = false) {
    val tileHeight = if (compact) 134.dp else 200.dp
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Box(
            modifier = Modifier.fillMaxWidth().height(tileHeight).background(PanelAlt, RoundedCornerShape(13.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // key(track) makes a new track discard the old AndroidView, so onRelease detaches the
            // old renderer and the factory builds and attaches a fresh one; without it the factory
            // would not run again and the view would keep the first track's sink.
            key(track) {
                // In onRelease, removeSink is wrapped in runCatching so that if removing the sink
                // throws, for example for a track already disposed, renderer.release() still runs
                // and frees the renderer's EGL resources.
                AndroidView(
                    factory = { context ->
                        SurfaceViewRenderer(context).apply {
                            // The renderer is initialized with the shared EGL context before
                            // addSink, so frames that arrive at once have a ready surface; the
                            // null argument registers no renderer event listener.
                            init(egl, null)
                            // In this file mirroring is requested only for the local camera
                            // preview; remote tiles and the local screen share are drawn
                            // unmirrored.
                            setMirror(mirror)
                            setEnableHardwareScaler(true)
                            track.addSink(this)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(tileHeight),
                    onRelease = { renderer ->
                        runCatching { track.removeSink(renderer) }
                        renderer.release()
                    }
                )
            }
        }
        Text(name, color = Ink, fontSize = 12.sp)
    }
}

/**
 * Card for one remote peer. A speaking peer gets a thicker success-coloured border and a different
 * background. onMute only reports the tap, and the muted flag is read back from the caller's state
 * on the next recomposition.
 */
@Composable
private fun ParticipantCard(
    person: NativeCallParticipant,
    track: VideoTrack?,
    egl: EglBase.Context?,
    muted: Boolean,
    speaking: Boolean,
    onMute: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)
            .border(if (speaking) 2.dp else 1.dp, if (speaking) ChatPalette.success else ChatPalette.hairline, RoundedCornerShape(14.dp))
            .background(if (speaking) Color(0xFF1A3935) else ChatPalette.raised, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(43.dp).background(ChatPalette.panel, CircleShape), contentAlignment = Alignment.Center) {
                // The avatar shows the upper-cased first character of the name; take(1) of an
                // empty name gives "", so "?" is shown instead.
                Text(person.name.take(1).uppercase().ifEmpty { "?" }, color = ChatPalette.accentHover, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(9.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(person.name, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The first matching branch wins, so the order sets priority: speaking beats
                // screen share, screen beats camera, and the listen-only label beats the mic
                // state. For example, a peer sharing the screen with the mic open shows the screen
                // label.
                val status = when {
                    speaking -> "🟢 يتحدث الآن"
                    person.screen -> "🖥️ يشارك الشاشة"
                    person.video -> "📹 الكاميرا تعمل"
                    !person.hasAudio -> "🎧 يستمع فقط"
                    person.mic -> "🎙️ الميكروفون مفتوح"
                    else -> "🔇 الميكروفون مغلق"
                }
                Text(status, color = if (speaking) ChatPalette.success else ChatPalette.muted, fontSize = 11.sp)
            }
            // The label names the action the tap will perform: a muted peer shows the unmute text
            // in the warning colour.
            TextButton(onClick = onMute) {
                Text(
                    if (muted) "🔇 تشغيل صوته" else "🔊 كتم صوته",
                    color = if (muted) ChatPalette.warning else ChatPalette.cyan,
                    fontSize = 11.sp
                )
            }
        }
        // A tile appears only when both a track and an EGL context exist; the caller already
        // withholds tracks from peers whose video and screen flags are both off.
        if (track != null && egl != null) {
            WebRtcTile(track, egl, "${if (person.screen) "شاشة " else "كاميرا "}${person.name}", mirror = false, compact = true)
        }
    }
}

/**
 * The call sheet. busy disables the camera, screen-share and join buttons, but the mic, speaker,
 * leave and close buttons stay usable. The layout is a header, an optional trial banner, then
 * either the send controls or the join prompt, then the remote list while active.
 */
@Composable
fun NativeCallSheet(
    state: NativeCallState,
    roomInfo: ChatRoom?,
    engine: NativeRoomCall,
    selfPeerId: String,
    onTogglePeerAudio: (String) -> Unit,
    busy: Boolean,
    onDismiss: () -> Unit,
    onJoinAudio: () -> Unit,
    onJoinVideo: () -> Unit,
    onToggleMic: () -> Unit,
    onToggleCamera: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleScreen: () -> Unit,
    onLeave: () -> Unit
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Panel) {
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(painterResource(R.drawable.cl_room_video), null, modifier = Modifier.size(23.dp), tint = ChatPalette.accentHover)
                Spacer(Modifier.width(9.dp))
                Text("مشاركة الصوت والفيديو", Modifier.weight(1f), color = Ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Text(
                    when {
                        // reconnecting is tested before active, so a call that is still active but
                        // reconnecting shows the reconnect label and the warning colour.
                        state.reconnecting -> "⏳ إعادة اتصال"
                        state.active -> "🟢 مباشر"
                        else -> "غير متصل"
                    },
                    color = if (state.reconnecting) ChatPalette.warning else if (state.active) ChatPalette.success else Muted,
                    fontSize = 11.sp
                )
            }

            // Current time, refreshed while the sheet is shown, drives the media trial countdown.
            val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
            // The keys restart the ticker when the room or its expiry changes. The endless loop
            // ends when the sheet leaves composition. Each write to nowMs recomposes the countdown
            // and the join buttons.
            LaunchedEffect(roomInfo?.slug, roomInfo?.mediaTrialExpiresAt) {
                while (true) {
                    delay(1_000)
                    nowMs.longValue = System.currentTimeMillis()
                }
            }
            if (roomInfo?.mediaTrialLimited == true) {
                // With an absolute expiry, the difference from now is clamped at zero and
                // converted to seconds: 90_500 ms ahead gives 90, shown as 1:30. Without an expiry
                // the value does not tick: it is the remaining ms, else the limit, else five
                // minutes.
                val remainingSeconds = when {
                    roomInfo.mediaTrialExpiresAt != null -> (roomInfo.mediaTrialExpiresAt - nowMs.longValue).coerceAtLeast(0L) / 1000L
                    else -> (roomInfo.mediaTrialRemainingMs ?: roomInfo.mediaTrialLimitMs ?: 5 * 60 * 1000L) / 1000L
                }
                // A null or unrecognised tier falls through to the guest label.
                val tierName = when (roomInfo.mediaTrialTier) {
                    "max" -> "Max"
                    "pro" -> "Pro"
                    "free" -> "الحساب المجاني"
                    else -> "الضيف"
                }
                val totalLimitMs = roomInfo.mediaTrialLimitMs ?: 5 * 60 * 1000L
                // Whole minutes are floored and kept at least 1: a 30-second limit reads as 1
                // minute. A 90-minute limit reads as 1 hour, because integer division drops the
                // extra 30 minutes.
                val totalLimitMinutes = (totalLimitMs / 60000L).coerceAtLeast(1L)
                val totalLimitText = if (totalLimitMinutes >= 60L) "${totalLimitMinutes / 60} ساعة" else "$totalLimitMinutes دقيقة"
                // Zero remaining seconds switches to the expiry message and the danger colour.
                // This also happens when no expiry is set and the stored remaining time is 0.
                val text = if (remainingSeconds > 0L) {
                    "⏱️ مدة الغرفة حسب أعلى خطة حاضرة ($tierName) · $totalLimitText · المتبقي ${remainingSeconds / 60}:${(remainingSeconds % 60).toString().padStart(2, '0')}"
                } else {
                    "انتهت مدة مشاركة الصوت والفيديو للغرفة ($totalLimitText). الرسائل النصية متاحة."
                }
                Text(text, color = if (remainingSeconds > 0L) ChatPalette.warning else ChatPalette.danger, fontSize = 12.sp)
            }

            // Full controls appear only while sending. A listen-only user falls to the else
            // branch, where the join buttons are relabelled to turn on the mic or camera.
            if (state.active && !state.listeningOnly) {
                Text("الغرفة: ${state.room ?: ""}", color = Cyan, fontSize = 12.sp)
                // This counts every entry in participants, while the list below leaves out the
                // entry whose peerId equals selfPeerId.
                Text("عدد المشاركين في المكالمة: ${state.participants.size}", color = Ink)
                Text(state.status.ifBlank { "المكالمة نشطة" }, color = Muted, fontSize = 12.sp)

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    TextButton(onClick = onToggleMic) {
                        Icon(painterResource(R.drawable.cl_room_mic), null, modifier = Modifier.size(18.dp), tint = if (state.micEnabled) ChatPalette.success else Muted)
                        Spacer(Modifier.width(6.dp)); Text(if (state.micEnabled) "كتم" else "فتح الميكروفون", fontSize = 12.sp)
                    }
                    // While screen sharing, this button's label offers switching back to the
                    // camera.
                    TextButton(onClick = onToggleCamera, enabled = !busy) {
                        Icon(painterResource(R.drawable.cl_room_video), null, modifier = Modifier.size(18.dp), tint = if (state.cameraEnabled) ChatPalette.success else Muted)
                        Spacer(Modifier.width(6.dp)); Text(if (state.screenSharing) "التبديل للكاميرا" else if (state.cameraEnabled) "إغلاق الكاميرا" else "الكاميرا", fontSize = 12.sp)
                    }
                }

                // The privacy warning shows only before sharing starts; once sharing is on, a red
                // notice replaces it.
                if (!state.screenSharing) Text("عند السماح، قد يرى المشاركون إشعاراتك وأي محتوى تعرضه على الشاشة.", color = Muted, fontSize = 11.sp)
                if (state.screenSharing) {
                    Text("🔴 شاشة هاتفك مرئية الآن لجميع المشاركين في المكالمة", color = ChatPalette.danger, fontSize = 12.sp)
                }
                Button(
                    onClick = onToggleScreen,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    colors = ButtonDefaults.buttonColors(containerColor = if (state.screenSharing) ChatPalette.danger else ChatPalette.accent)
                ) {
                    Text(
                        if (state.screenSharing) "■ إيقاف مشاركة الشاشة" else "▣ مشاركة شاشة الهاتف",
                        fontSize = 13.sp
                    )
                }

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    TextButton(onClick = onToggleSpeaker) {
                        Icon(painterResource(if (state.speakerEnabled) R.drawable.cl_room_volume_2 else R.drawable.cl_room_volume_x), null, modifier = Modifier.size(18.dp), tint = ChatPalette.cyan)
                        Spacer(Modifier.width(6.dp)); Text(if (state.speakerEnabled) "السماعة الخارجية" else "سماعة الهاتف", fontSize = 12.sp)
                    }
                    TextButton(onClick = onLeave) { Text("مغادرة", fontSize = 12.sp) }
                }

                // The local preview needs both a local track and the engine's EGL context, and it
                // is mirrored only for the camera so that shared screen text reads the right way.
                val local = state.localVideo
                val eglContext = engine.eglContext
                if (local != null && eglContext != null) {
                    WebRtcTile(
                        local,
                        eglContext,
                        if (state.screenSharing) "شاشتك مرئية للمشاركين" else "الكاميرا الخاصة بك",
                        mirror = !state.screenSharing,
                        compact = true
                    )
                }
            } else {
                Text(
                    if (state.listeningOnly) "🎧 أنت تستمع لصوت المشاركين دون تشغيل الميكروفون. افتح مايكك أو الكاميرا عندما تريد التحدث."
                    else "يمكنك بدء مكالمة مباشرة داخل الغرفة الحالية. دخول المكالمة يخضع لصلاحيات الغرفة وحدود الخادم.",
                    color = Muted,
                    fontSize = 12.sp
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    // Joining is blocked while busy, or for a limited room whose expiry is at or
                    // before now; a limited room with no expiry stays joinable whatever its
                    // remaining time.
                    Button(
                        onClick = onJoinAudio,
                        enabled = !busy && (roomInfo?.mediaTrialLimited != true || roomInfo.mediaTrialExpiresAt == null || roomInfo.mediaTrialExpiresAt > nowMs.longValue)
                    ) {
                        Icon(painterResource(R.drawable.cl_room_mic), null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(7.dp))
                        Text(if (state.listeningOnly) "🎙️ فتح مايكروفوني" else "دخول صوتي", fontSize = 12.sp)
                    }
                    Button(
                        onClick = onJoinVideo,
                        enabled = !busy && (roomInfo?.mediaTrialLimited != true || roomInfo.mediaTrialExpiresAt == null || roomInfo.mediaTrialExpiresAt > nowMs.longValue)
                    ) {
                        Icon(painterResource(R.drawable.cl_room_video), null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(7.dp))
                        Text(if (state.listeningOnly) "📹 تشغيل كاميرتي" else "دخول بالكاميرا", fontSize = 12.sp)
                    }
                }
            }

            if (state.active) {
                // Self is excluded by peerId; if selfPeerId matches no entry, every participant is
                // counted and listed.
                val otherParticipants = state.participants.count { it.peerId != selfPeerId }
                Text("المشاركون ($otherParticipants)", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                val remote = state.participants.filter { it.peerId != selfPeerId }
                if (remote.isEmpty()) Text("لا يوجد مشاركون آخرون في الاتصال الآن", color = Muted, fontSize = 12.sp)
                else LazyColumn(modifier = Modifier.fillMaxWidth().height(260.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Keying items by peerId keeps each card's composition, including its video
                    // renderer, with the same peer when the list reorders.
                    items(remote, key = { it.peerId }) { person ->
                        val videoTrack = state.remoteVideo[person.peerId]?.takeIf { person.video || person.screen }
                        ParticipantCard(
                            person = person,
                            track = videoTrack,
                            egl = engine.eglContext,
                            muted = person.peerId in state.mutedPeers,
                            speaking = person.peerId in state.speakingPeers,
                            onMute = { onTogglePeerAudio(person.peerId) }
                        )
                    }
                }
                // The footer hint changes to a network notice while reconnecting.
                Text(
                    if (state.reconnecting) "قد تكون الشبكة انقطعت مؤقتًا؛ نحاول استعادة الاتصال دون إعادة تشغيل المؤقّت." else "يمكنك التحكم في مايكك وكاميرتك وصوت كل مشارك على حدة.",
                    color = Muted,
                    fontSize = 11.sp
                )
            }

            // Closing only calls onDismiss, like dismissing the sheet; leaving the call is the
            // separate leave button.
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                Text("إغلاق")
            }
        }
    }
}
