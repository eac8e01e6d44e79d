/*
 * Runs a WebRTC mesh call on Android, with one PeerConnection per remote peer id. Outbound
 * signaling JSON goes to the sendSignal callback, and inbound signaling comes in through onPeers,
 * onCallState and onSignal. start must run before the other calls: it builds the EGL context, the
 * factory and the optional microphone track, and stop tears all of that down again (start calls
 * stop first). Local video comes from either the camera or the screen, and each start path
 * releases the other source first; both share the video, videoSource and surfaceHelper fields.
 * Everything the UI reads lives in one StateFlow of NativeCallState that is changed by copy. ICE
 * repairs are main-looper Runnables kept per peer, each with an attempt counter.
 */
package com.alneto.android.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Every outbound offer, answer, candidate and call-update message is passed to sendSignal; its
 * Boolean result is not checked anywhere here.
 */
class NativeRoomCall(
  private val context: Context,
  private val sendSignal: (JSONObject) -> Boolean
) {
  /**
   * The factory and egl are created in start and released in stop, so while they are null most
   * methods return early or throw.
   */
  private var factory: PeerConnectionFactory? = null
  private var egl: EglBase? = null
  private var audioSource: AudioSource? = null
  private var audio: AudioTrack? = null
  /**
   * capturer holds only the camera and screenCapturer holds only the screen, while surfaceHelper,
   * videoSource and video belong to whichever of the two is live.
   */
  private var capturer: CameraVideoCapturer? = null
  private var screenCapturer: ScreenCapturerAndroid? = null
  private var surfaceHelper: SurfaceTextureHelper? = null
  private var videoSource: VideoSource? = null
  private var video: VideoTrack? = null
  private val mutable = MutableStateFlow(NativeCallState())
  val state: StateFlow<NativeCallState> = mutable
  /**
   * Holds one connection per peer id; only peer() inserts (through putIfAbsent) and only
   * removePeer takes entries out.
   */
  private val connections = ConcurrentHashMap<String, PeerConnection>()
  /**
   * Holds candidates that arrive before the remote description is set; they are flushed once
   * setRemoteDescription succeeds and dropped by removePeer.
   */
  private val pendingIce = ConcurrentHashMap<String, MutableList<IceCandidate>>()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Each peer has at most one pending repair Runnable here, and it is removed before it runs or
   * when the peer connects, leaves, or the call stops.
   */
  private val iceRepairActions = ConcurrentHashMap<String, Runnable>()
  private val iceRepairAttempts = ConcurrentHashMap<String, Int>()
  /**
   * The servers filtered in start are applied to every PeerConnection created later by peer().
   */
  private var iceServers: List<PeerConnection.IceServer> = emptyList()
  private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  val eglContext get() = egl?.eglBaseContext

  /**
   * Puts the same text in both status and error; the SDP observers route their create and set
   * failures here.
   */
  private fun fail(text: String) {
    mutable.update { it.copy(status = text, error = text) }
  }

  /**
   * The room must be 1 to 80 characters from a-z, 0-9 and hyphen. "team-7" passes, while "Team"
   * throws IllegalArgumentException before any earlier call is torn down.
   */
  fun start(room: String, ice: JSONArray, withVideo: Boolean, listenOnly: Boolean = false) {
    require(room.matches(Regex("[a-z0-9-]{1,80}")))
    stop()
    try {
    initializeOnce(context)
    // Each entry's urls may be a JSON array or a single string, and only stun, stuns, turn and
    // turns schemes are kept. For example, {"urls":["turn:a","http:b"]} becomes one server with
    // ["turn:a"], and an entry left with no URLs is skipped.
    iceServers = buildList {
      for (index in 0 until ice.length()) {
        val server = ice.optJSONObject(index) ?: continue
        val urls = when (val raw = server.opt("urls")) {
          is JSONArray -> (0 until raw.length()).mapNotNull { raw.optString(it).takeIf(String::isNotBlank) }
          is String -> listOf(raw)
          else -> emptyList()
        }.filter { it.startsWith("stun:") || it.startsWith("stuns:") || it.startsWith("turn:") || it.startsWith("turns:") }
        if (urls.isEmpty()) continue
        add(PeerConnection.IceServer.builder(urls).apply {
          // Username and password are set only when their keys are present, so STUN entries go
          // without credentials.
          if (server.has("username")) setUsername(server.optString("username"))
          if (server.has("credential")) setPassword(server.optString("credential"))
        }.createIceServer())
      }
    }
    // The same EGL context backs the hardware encoder and decoder factories and is exposed through
    // eglContext for renderers.
    egl = EglBase.create()
    val eglContext = egl!!.eglBaseContext
    factory = PeerConnectionFactory.builder().setVideoEncoderFactory(DefaultVideoEncoderFactory(eglContext, true, true))
      .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext)).createPeerConnectionFactory()
    // In listen-only mode no audio source or track exists, so peer() gives each connection a
    // receive-only audio transceiver instead.
    if (!listenOnly) {
      audioSource = factory!!.createAudioSource(MediaConstraints())
      // The track starts disabled, so the microphone stays silent until setMicrophone(true).
      audio = factory!!.createAudioTrack("chatlive_audio", audioSource!!).apply { setEnabled(false) }
    }
    // Switches to voice-communication audio routing; stop restores MODE_NORMAL only when a room
    // had been set.
    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    audioManager.isSpeakerphoneOn = true
    // Assigning a fresh state, rather than copying, drops any flags left from before.
    mutable.value = NativeCallState(
      room = room,
      active = true,
      listeningOnly = listenOnly,
      status = if (listenOnly) "🎧 تستمع الآن — مايكروفونك مغلق" else "جارٍ الاتصال بالصوت..."
    )
    // A camera failure throws here and reaches the catch below, which ends the whole call.
    if (withVideo && !listenOnly) enableCamera()
    } catch (error: Exception) {
      // Releases whatever was built before the failure, then rethrows so the caller sees the
      // cause.
      stop()
      throw error
    }
  }

  /**
   * In listen-only mode the track is null, but the flag is still stored and a call-update is still
   * broadcast.
   */
  fun setMicrophone(enabled: Boolean) {
    audio?.setEnabled(enabled)
    mutable.update { it.copy(micEnabled = enabled) }
    sendCallUpdate()
  }

  fun setPeerAudioEnabled(peerId: String, enabled: Boolean) {
    // Only 16 lowercase hex characters are accepted. The mute applies to the current track, and
    // onTrack reads mutedPeers for tracks that arrive later.
    if (!peerId.matches(Regex("[a-f0-9]{16}"))) return
    mutable.value.remoteAudio[peerId]?.setEnabled(enabled)
    mutable.update {
      it.copy(mutedPeers = if (enabled) it.mutedPeers - peerId else it.mutedPeers + peerId)
    }
  }

  fun setSpeaker(enabled: Boolean) {
    audioManager.isSpeakerphoneOn = enabled
    mutable.update { it.copy(speakerEnabled = enabled) }
  }

  /**
   * Does nothing without a room. hasVideo is true when either the camera or the screen is live, so
   * peers see one video flag for both sources.
   */
  private fun sendCallUpdate() {
    val currentState = mutable.value
    val room = currentState.room ?: return
    sendSignal(
      JSONObject()
        .put("type", "call-update")
        .put("room", room)
        .put("micEnabled", currentState.micEnabled)
        .put("hasVideo", currentState.cameraEnabled || currentState.screenSharing)
        .put("screenSharing", currentState.screenSharing)
    )
  }

  /**
   * Uses the Camera2 API when the device supports it, otherwise Camera1.
   */
  private fun cameraEnumerator(): CameraEnumerator =
    if (Camera2Enumerator.isSupported(context)) Camera2Enumerator(context) else Camera1Enumerator(false)

  /**
   * Returns quietly when no call is active, a video track already exists, or egl or the factory is
   * missing. It throws when no camera exists, and it prefers a front-facing camera.
   */
  fun enableCamera() {
    if (!mutable.value.active) return
    // forReplacement only detaches the screen track, so no offer is sent with video missing;
    // publishVideoTrack below renegotiates once.
    if (mutable.value.screenSharing) stopScreenSharing(forReplacement = true)
    if (video != null) return
    val eglContext = egl?.eglBaseContext ?: return
    val localFactory = factory ?: return
    val enumerator = cameraEnumerator()
    val cameraName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
      ?: enumerator.deviceNames.firstOrNull()
      ?: error("لا توجد كاميرا متاحة على الهاتف")
    val nextCapturer = enumerator.createCapturer(cameraName, null)
      ?: error("تعذّر تشغيل الكاميرا")
    val nextHelper = SurfaceTextureHelper.create("ChatLiveCamera", eglContext)
    val nextSource = localFactory.createVideoSource(false)
    try {
      nextCapturer.initialize(nextHelper, context, nextSource.capturerObserver)
      // Captures at 640x360 and 20 frames per second.
      nextCapturer.startCapture(640, 360, 20)
      val nextVideo = localFactory.createVideoTrack("chatlive_video", nextSource)
      // Fields are assigned only after capture and track creation succeed, so a throw before this
      // point leaves them as they were.
      capturer = nextCapturer
      surfaceHelper = nextHelper
      videoSource = nextSource
      video = nextVideo
      mutable.update { it.copy(cameraEnabled = true, localVideo = nextVideo) }
      publishVideoTrack(nextVideo)
    } catch (error: Exception) {
      // Disposes the half-built capture objects, clears every video sender, and re-offers, because
      // a screen share may already have been detached on the way in.
      runCatching { nextCapturer.stopCapture() }
      nextCapturer.dispose()
      nextHelper.dispose()
      nextSource.dispose()
      unpublishVideoTrack()
      sendCallUpdate()
      connections.keys.forEach(::offer)
      throw error
    }
  }

  /**
   * Reuses the first video transceiver of each connection, which peer() always creates, so the
   * track goes onto the existing m-line instead of adding a new one. addTrack is used only when
   * none exists. Every peer is then told and re-offered.
   */
  private fun publishVideoTrack(track: VideoTrack) {
    connections.values.forEach { connection ->
      val videoTransceiver = connection.transceivers.firstOrNull {
        it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
      }
      if (videoTransceiver != null) {
        videoTransceiver.sender.setTrack(track, false)
        videoTransceiver.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV
      } else {
        connection.addTrack(track)
      }
    }
    sendCallUpdate()
    connections.keys.forEach(::offer)
  }

  /**
   * Clears every video sender and sets the direction to receive-only; it sends no signal itself,
   * so callers follow it with sendCallUpdate and offers.
   */
  private fun unpublishVideoTrack() {
    connections.values.forEach { connection ->
      connection.transceivers
        .filter { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }
        .forEach {
          it.sender.setTrack(null, false)
          it.direction = RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
        }
    }
  }

  fun disableCamera(forReplacement: Boolean = false) {
    // Senders are detached before the track is disposed so that no connection keeps a disposed
    // track.
    if (!mutable.value.cameraEnabled || video == null) return
    // A replacement only detaches the sender; the new track is negotiated afterwards.
    if (forReplacement) detachVideoSenderWithoutRenegotiation() else unpublishVideoTrack()
    video?.dispose(); video = null
    runCatching { capturer?.stopCapture() }
    capturer?.dispose(); capturer = null
    surfaceHelper?.dispose(); surfaceHelper = null
    videoSource?.dispose(); videoSource = null
    mutable.update { it.copy(cameraEnabled = false, localVideo = null) }
    if (!forReplacement) {
      sendCallUpdate()
      connections.keys.forEach(::offer)
    }
  }

  /**
   * Leaves the transceiver direction as it is and sends no offer; the next publishVideoTrack sets
   * the new track and renegotiates everything at once.
   */
  private fun detachVideoSenderWithoutRenegotiation() {
    connections.values.forEach { connection ->
      connection.transceivers
        .filter { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }
        .forEach { it.sender.setTrack(null, false) }
    }
  }

  /**
   * Throws for a refused permission, a service that is not ready, or no active call, and returns
   * quietly when already sharing.
   */
  fun startScreenSharing(resultCode: Int, permissionData: Intent) {
    if (resultCode != Activity.RESULT_OK) error("لم تتم الموافقة على مشاركة الشاشة")
    if (!ScreenShareService.ready) error("خدمة مشاركة الشاشة لم تبدأ")
    if (!mutable.value.active) error("ابدأ المكالمة أولًا")
    if (mutable.value.screenSharing) return
    if (mutable.value.cameraEnabled) disableCamera(forReplacement = true)
    val eglContext = egl?.eglBaseContext ?: error("محرك الفيديو غير جاهز")
    val localFactory = factory ?: error("محرك الفيديو غير جاهز")
    val metrics = context.resources.displayMetrics
    // Each display side is raised to at least 2 pixels before sizing; the pair is used as width
    // and height at 15 frames per second.
    val dimensions = ScreenShareSizing.dimensions(metrics.widthPixels.coerceAtLeast(2), metrics.heightPixels.coerceAtLeast(2))
    val nextHelper = SurfaceTextureHelper.create("ChatLiveScreen", eglContext)
    val nextSource = localFactory.createVideoSource(true)
    val nextCapturer = ScreenCapturerAndroid(permissionData, object : MediaProjection.Callback() {
      // The projection can end outside this class. The stop is posted to the main looper and runs
      // only if sharing is still on, so a stop this class already performed is not repeated.
      override fun onStop() {
        Handler(Looper.getMainLooper()).post {
          if (screenCapturer != null && mutable.value.screenSharing) stopScreenSharing()
        }
      }
    })
    try {
      nextCapturer.initialize(nextHelper, context, nextSource.capturerObserver)
      nextCapturer.startCapture(dimensions.first, dimensions.second, 15)
      val nextVideo = localFactory.createVideoTrack("chatlive_screen", nextSource)
      surfaceHelper = nextHelper
      videoSource = nextSource
      screenCapturer = nextCapturer
      video = nextVideo
      mutable.update {
        it.copy(
          cameraEnabled = false,
          screenSharing = true,
          localVideo = nextVideo,
          status = "🔴 يتم عرض الشاشة للمشاركين الآن"
        )
      }
      // Lets the service ask for the share to end; every stop path clears this hook.
      ScreenShareService.onStopRequested = { stopScreenSharing() }
      publishVideoTrack(nextVideo)
    } catch (error: Exception) {
      // Besides disposing the partial objects, also clears the service hook and stops the service
      // started for this share.
      runCatching { nextCapturer.stopCapture() }
      nextCapturer.dispose()
      nextHelper.dispose()
      nextSource.dispose()
      ScreenShareService.onStopRequested = null
      ScreenShareService.stop(context)
      unpublishVideoTrack()
      sendCallUpdate()
      connections.keys.forEach(::offer)
      throw error
    }
  }

  fun stopScreenSharing(forReplacement: Boolean = false) {
    if (!mutable.value.screenSharing) return
    // State is cleared before stopCapture, so the projection onStop callback that stopping may
    // trigger finds screenSharing false and does nothing.
    mutable.update { it.copy(screenSharing = false, localVideo = null, status = "تم إيقاف مشاركة الشاشة") }
    ScreenShareService.onStopRequested = null
    if (forReplacement) detachVideoSenderWithoutRenegotiation() else unpublishVideoTrack()
    // The field is nulled before stopping, which makes the onStop guard fail as well.
    val currentCapturer = screenCapturer
    screenCapturer = null
    runCatching { currentCapturer?.stopCapture() }
    currentCapturer?.dispose()
    video?.dispose(); video = null
    surfaceHelper?.dispose(); surfaceHelper = null
    videoSource?.dispose(); videoSource = null
    ScreenShareService.stop(context)
    if (!forReplacement) {
      sendCallUpdate()
      connections.keys.forEach(::offer)
    }
  }

  /**
   * Adapts lambdas to SdpObserver; both unused callbacks default to no-ops, and every failure
   * becomes an "SDP: " status through fail.
   */
  private fun observer(
    onCreated: (SessionDescription) -> Unit = {},
    onSet: () -> Unit = {}
  ) = object : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) = onCreated(description)
    override fun onSetSuccess() = onSet()
    override fun onCreateFailure(error: String) = fail("SDP: $error")
    override fun onSetFailure(error: String) = fail("SDP: $error")
  }

  /**
   * Clears the repair state once a peer connects and schedules an ICE repair
   * when it disconnects or fails.
   */
  private fun onPeerIceState(peerId: String, connection: PeerConnection, state: PeerConnection.IceConnectionState) {
    // WebRTC reports ICE changes on its own thread. Posting to the main looper serializes them
    // with the repair Runnables and the handler bookkeeping.
    mainHandler.post {
      // Ignores reports from a connection that has since been replaced or removed, or from a call
      // that has ended.
      if (connections[peerId] !== connection || !mutable.value.active) return@post
      when (state) {
        PeerConnection.IceConnectionState.CONNECTED,
        PeerConnection.IceConnectionState.COMPLETED -> {
          // A recovered peer loses its pending repair and its attempt count, so a later failure
          // starts again from the first delay.
          iceRepairActions.remove(peerId)?.let(mainHandler::removeCallbacks)
          iceRepairAttempts.remove(peerId)
          mutable.update { currentState ->
            currentState.copy(
              status = "المكالمة متصلة",
              participantNoticeRequired = false
            )
          }
        }
        // Repeated DISCONNECTED or FAILED reports add nothing while a repair is pending, because
        // scheduleIceRepair returns when one exists.
        PeerConnection.IceConnectionState.DISCONNECTED,
        PeerConnection.IceConnectionState.FAILED -> scheduleIceRepair(peerId, connection)
        else -> Unit
      }
    }
  }

  private fun scheduleIceRepair(peerId: String, connection: PeerConnection) {
    if (iceRepairActions.containsKey(peerId)) return
    val attempts = iceRepairAttempts[peerId] ?: 0
    // Once the limit is reached, no further repairs are scheduled and the user is shown a notice
    // instead.
    if (attempts >= CallRecoveryPolicy.MAX_ICE_RESTARTS) {
      mutable.update {
        it.copy(
          status = "اتصال الصوت ضعيف — يمكنك إعادة المحاولة",
          participantNoticeRequired = true
        )
      }
      return
    }
    // On first failure attempts is 0, so this runs after iceDelayMs(0). If the peer is still down,
    // the count becomes 1, ICE restarts, and the next run waits iceDelayMs(1).
    val action = Runnable {
      // Removed first so the rescheduling call at the end is not blocked by its own containsKey
      // check.
      iceRepairActions.remove(peerId)
      if (connections[peerId] !== connection || !mutable.value.active) return@Runnable
      // The peer may have recovered during the delay, in which case the counter is reset and
      // nothing restarts.
      val currentState = connection.iceConnectionState()
      if (currentState == PeerConnection.IceConnectionState.CONNECTED ||
        currentState == PeerConnection.IceConnectionState.COMPLETED
      ) {
        iceRepairAttempts.remove(peerId)
        return@Runnable
      }
      iceRepairAttempts[peerId] = attempts + 1
      mutable.update {
        it.copy(
          status = "جارٍ إصلاح الاتصال الصوتي (${attempts + 1}/3)...",
          participantNoticeRequired = true
        )
      }
      // runCatching ensures a throw from restartIce or offer still reaches the rescheduling below.
      runCatching {
        connection.restartIce()
        // Explicitly create a fresh offer while the signaling state is stable.
        if (connection.signalingState() == PeerConnection.SignalingState.STABLE) offer(peerId)
      }
      // Chains the next attempt; the chain ends when the peer connects, the limit is hit, or the
      // peer or call goes away.
      scheduleIceRepair(peerId, connection)
    }
    iceRepairActions[peerId] = action
    mainHandler.postDelayed(action, CallRecoveryPolicy.iceDelayMs(attempts))
  }

  /** Shows that the signaling connection dropped while the call is active. */
  fun signalInterrupted() {
    // A drop outside a call changes nothing.
    if (!mutable.value.active) return
    mutable.update {
      it.copy(
        status = "انقطع الاتصال بالخادم — جارٍ الاستعادة...",
        participantNoticeRequired = true
      )
    }
  }

  /** Drops every peer connection and its pending candidates before the socket reconnects. */
  fun prepareForSocketRecovery() {
    // Iterates a copy because removePeer removes entries from the map during the loop.
    connections.keys.toList().forEach(::removePeer)
    pendingIce.clear()
    mutable.update {
      it.copy(
        participants = emptyList(),
        remoteVideo = emptyMap(),
        remoteAudio = emptyMap(),
        status = "جارٍ إعادة الاتصال بالمشاركين...",
        participantNoticeRequired = true,
        speakingPeers = emptySet()
      )
    }
  }

  /** Samples WebRTC's inbound-rtp audio level to show who is speaking. */
  fun sampleRemoteSpeech() {
    // Each getStats result arrives asynchronously and is checked against the current connection
    // and call before it changes state.
    if (!mutable.value.active) return
    if (connections.isEmpty()) {
      if (mutable.value.speakingPeers.isNotEmpty()) mutable.update { it.copy(speakingPeers = emptySet()) }
      return
    }
    connections.forEach { (peerId, connection) ->
      connection.getStats { report ->
        if (connections[peerId] !== connection || !mutable.value.active) return@getStats
        // A peer counts as speaking when any inbound-rtp audio stat has audioLevel above 0.035; a
        // missing or non-numeric level reads as 0.0. So 0.02 drops the peer from speakingPeers and
        // 0.1 adds it.
        val audible = report.statsMap.values.any { stats ->
          fun number(name: String) = (stats.members[name] as? Number)?.toDouble() ?: 0.0
          stats.type == "inbound-rtp" &&
            (stats.members["kind"] == "audio" || stats.members["mediaType"] == "audio") &&
            number("audioLevel") > 0.035
        }
        mutable.update { currentState ->
          currentState.copy(
            speakingPeers = if (audible) currentState.speakingPeers + peerId else currentState.speakingPeers - peerId
          )
        }
      }
    }
  }

  /**
   * Returns the existing connection or creates one. It gives null for a malformed id, no room, no
   * factory, or a failed creation.
   */
  private fun peer(peerId: String): PeerConnection? {
    if (!peerId.matches(Regex("[a-f0-9]{16}")) || mutable.value.room == null) return null
    connections[peerId]?.let { return it }
    val room = mutable.value.room ?: return null
    val localFactory = factory ?: return null
    // Unified Plan is needed for the transceiver calls used below and in publishVideoTrack.
    val rtcConfiguration = PeerConnection.RTCConfiguration(iceServers).apply {
      sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
    }
    val connection = localFactory.createPeerConnection(rtcConfiguration, object : PeerConnection.Observer {
      override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
      override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        // Every observer callback captures the room at creation time and ignores events once the
        // call has moved to another room or stopped.
        if (mutable.value.room != room) return
        connections[peerId]?.let { onPeerIceState(peerId, it, newState) }
      }
      override fun onIceConnectionReceivingChange(receiving: Boolean) {}
      override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
      override fun onIceCandidate(candidate: IceCandidate) {
        if (mutable.value.room != room) return
          // Sends the candidate in the same candidate, sdpMid and sdpMLineIndex shape that
          // onSignal parses.
          sendSignal(
            JSONObject().put("type", "signal").put("room", room).put("to", peerId).put(
              "payload",
              JSONObject().put(
                "candidate",
                JSONObject()
                  .put("candidate", candidate.sdp)
                  .put("sdpMid", candidate.sdpMid)
                  .put("sdpMLineIndex", candidate.sdpMLineIndex)
              )
            )
          )
      }
      override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
      override fun onAddStream(stream: MediaStream) {}
      override fun onRemoveStream(stream: MediaStream) {}
      override fun onDataChannel(dataChannel: DataChannel) {}
      override fun onRenegotiationNeeded() {}
      // A later track of the same kind from the same peer replaces the earlier map entry, and
      // audio starts muted if the user muted that peer.
      override fun onTrack(transceiver: RtpTransceiver) {
        if (mutable.value.room != room) return
        when (val incoming = transceiver.receiver.track()) {
          is VideoTrack -> mutable.update { it.copy(remoteVideo = it.remoteVideo + (peerId to incoming)) }
          is AudioTrack -> {
            incoming.setEnabled(!mutable.value.mutedPeers.contains(peerId))
            mutable.update { it.copy(remoteAudio = it.remoteAudio + (peerId to incoming)) }
          }
        }
      }
    }) ?: return null
    // Every connection gets exactly one audio and one video m-line. Each sends the local track
    // when it exists and is otherwise receive-only, so remote media still flows and
    // publishVideoTrack has a transceiver to reuse.
    if (audio != null) connection.addTrack(audio)
    else connection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
    if (video != null) connection.addTrack(video)
    else connection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
    // If another thread registered this peer first, the new connection is disposed and the winner
    // is returned, so one peer never has two live connections.
    val existing = connections.putIfAbsent(peerId, connection)
    if (existing != null) {
      connection.dispose()
      return existing
    }
    return connection
  }

  private fun sendDescription(peerId: String, description: SessionDescription) {
    // Without a room, the elvis return leaves the function before anything is sent.
    sendSignal(
      JSONObject().put("type", "signal").put("room", mutable.value.room ?: return).put("to", peerId).put(
        "payload",
        JSONObject().put(
          "description",
          JSONObject().put("type", description.type.canonicalForm()).put("sdp", description.description)
        )
      )
    )
  }

  private fun flushCandidates(peerId: String, connection: PeerConnection) {
    // The queue is removed as it is drained, so each candidate is added once, in arrival order.
    pendingIce.remove(peerId)?.forEach(connection::addIceCandidate)
  }

  /**
   * Only offers from the stable state; otherwise the call is dropped, not queued. The description
   * is sent only after it is set locally.
   */
  fun offer(peerId: String) {
    val connection = peer(peerId) ?: return
    if (connection.signalingState() != PeerConnection.SignalingState.STABLE) return
    connection.createOffer(
      observer(
        onCreated = { description ->
          connection.setLocalDescription(observer(onSet = { sendDescription(peerId, description) }), description)
        }
      ),
      MediaConstraints()
    )
  }

  fun onPeers(peers: JSONArray) {
    // A missing peerId yields an empty string, which peer() rejects through its id pattern, so
    // such entries are skipped.
    for (index in 0 until peers.length()) peers.optJSONObject(index)?.optString("peerId")?.let(::offer)
    mutable.update {
      it.copy(status = "اتصال المكالمة نشط")
    }
  }

  /**
   * The server list is authoritative: any connection whose peer is absent from it is closed.
   */
  fun onCallState(participants: JSONArray) {
    val nextParticipants = callParticipantsFromJson(participants)
    mutable.update { it.copy(participants = nextParticipants) }
    val liveIds = nextParticipants.map { it.peerId }.toSet()
    connections.keys.filterNot(liveIds::contains).forEach(::removePeer)
  }

  fun onSignal(from: String, payload: JSONObject) {
    // A valid but unknown sender gets a new connection here. A candidate is read only when the
    // payload has no description object.
    val connection = peer(from) ?: return
    payload.optJSONObject("description")?.let { rawDescription ->
      val type = rawDescription.optString("type")
      // Only offer and answer are accepted; an offer arriving while this side has its own offer
      // outstanding is ignored and that offer is kept, unless the incoming offer sorts after it.
      // Then this side rolls its own back, answers and offers again, so of two colliding offers
      // exactly one goes through.
      if (type !in setOf("offer", "answer")) return
      val yieldOffer = type == "offer" && connection.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER &&
        connection.localDescription.description < rawDescription.optString("sdp")
      // Rolling back returns the signaling state to stable, so the yielding offer passes the check
      // below.
      if (yieldOffer) connection.setLocalDescription(observer(), SessionDescription(SessionDescription.Type.ROLLBACK, ""))
      // Answers are always applied, but any other offer arriving outside stable is dropped.
      if (
        type == "offer" && !yieldOffer &&
        connection.signalingState() != PeerConnection.SignalingState.STABLE
      ) return
      val description = SessionDescription(SessionDescription.Type.fromCanonicalForm(type), rawDescription.optString("sdp"))
      connection.setRemoteDescription(
        observer(
          onSet = {
            flushCandidates(from, connection)
            if (type == "offer") {
              // The answer is sent only after it is set locally. A side that yielded then
              // re-offers, and offer() itself rechecks the stable state.
              connection.createAnswer(
                observer(onCreated = { answer -> connection.setLocalDescription(observer(onSet = { sendDescription(from, answer); if (yieldOffer) offer(from) }), answer) }),
                MediaConstraints()
              )
            }
          }
        ),
        description
      )
    } ?: payload.optJSONObject("candidate")?.let { rawCandidate ->
      val candidate = IceCandidate(rawCandidate.optString("sdpMid"), rawCandidate.optInt("sdpMLineIndex"), rawCandidate.optString("candidate"))
      // A missing sdpMLineIndex reads as 0, and candidates wait in pendingIce until a remote
      // description exists.
      if (connection.remoteDescription == null) pendingIce.computeIfAbsent(from) { mutableListOf() }.add(candidate)
      else connection.addIceCandidate(candidate)
    }
  }

  fun removePeer(peerId: String) {
    // Repair state is cleared before the lookup, so it is cleared even for a peer with no
    // connection.
    iceRepairActions.remove(peerId)?.let(mainHandler::removeCallbacks)
    iceRepairAttempts.remove(peerId)
    val connection = connections.remove(peerId) ?: return
    connection.close()
    connection.dispose()
    pendingIce.remove(peerId)
    // Clears every per-peer entry so the UI stops showing that peer's media, mute and speaking
    // marks.
    mutable.update {
      it.copy(
        remoteVideo = it.remoteVideo - peerId,
        remoteAudio = it.remoteAudio - peerId,
        mutedPeers = it.mutedPeers - peerId,
        speakingPeers = it.speakingPeers - peerId
      )
    }
  }

  fun stop() {
    // Pending repairs are cancelled first so none can fire against connections that are about to
    // close.
    iceRepairActions.values.forEach(mainHandler::removeCallbacks)
    iceRepairActions.clear()
    iceRepairAttempts.clear()
    // Read before the reset below, because the reset clears room.
    val wasActive = mutable.value.room != null
    // Resetting state before closing peers makes every observer and stats callback fail its room
    // or active check while teardown runs.
    mutable.value = NativeCallState()
    connections.keys.toList().forEach(::removePeer)
    ScreenShareService.onStopRequested = null
    // Connections are already gone, so the media sources are released without any renegotiation.
    releaseScreenWithoutNegotiation()
    disableCameraWithoutNegotiation()
    audio?.dispose(); audio = null
    audioSource?.dispose(); audioSource = null
    // The factory is disposed after every track and source it created, and EGL is released last.
    factory?.dispose(); factory = null
    egl?.release(); egl = null
    pendingIce.clear(); iceServers = emptyList()
    if (wasActive) {
      audioManager.mode = AudioManager.MODE_NORMAL
    }
  }

  private fun releaseScreenWithoutNegotiation() {
    val currentCapturer = screenCapturer
    screenCapturer = null
    runCatching { currentCapturer?.stopCapture() }
    currentCapturer?.dispose()
    // The service is stopped when a capture existed or it still reports ready, which covers a
    // service started without a capturer.
    if (currentCapturer != null || ScreenShareService.ready) ScreenShareService.stop(context)
  }

  private fun disableCameraWithoutNegotiation() {
    // Capture stops before the capturer, its surface helper and its source are disposed.
    runCatching { capturer?.stopCapture() }
    capturer?.dispose(); capturer = null
    surfaceHelper?.dispose(); surfaceHelper = null
    video?.dispose(); video = null
    videoSource?.dispose(); videoSource = null
  }

  companion object {
    /**
     * Volatile together with Synchronized keeps PeerConnectionFactory.initialize to a single call
     * per process, across all instances.
     */
    @Volatile private var initialized = false

    /** Initializes WebRTC once per process. */
    @Synchronized
    private fun initializeOnce(context: Context) {
      if (initialized) return
      PeerConnectionFactory.initialize(
        PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
      )
      initialized = true
    }
  }
}

/**
 * Skips entries that are not objects or whose peerId is not 16 lowercase hex, and cuts nicknames
 * to 60 characters. Missing flags read as false, except hasAudio, which defaults to true; for
 * example, {"peerId":"0123456789abcdef"} gives mic=false and hasAudio=true.
 */
internal fun callParticipantsFromJson(participants: JSONArray): List<NativeCallParticipant> =
    (0 until participants.length()).mapNotNull { index ->
        val user = participants.optJSONObject(index) ?: return@mapNotNull null
        val peerId = user.optString("peerId")
        if (!peerId.matches(Regex("[a-f0-9]{16}"))) return@mapNotNull null
        NativeCallParticipant(
            peerId = peerId,
            name = user.optString("nickname").take(60),
            mic = user.optBoolean("micEnabled"),
            video = user.optBoolean("hasVideo"),
            screen = user.optBoolean("screenSharing"),
            hasAudio = user.optBoolean("hasAudio", true)
        )
    }
