/*
 * Stand-in for org.webrtc.PeerConnection (io.getstream:stream-webrtc-android), whose native engine cannot load
 * under Robolectric. It negotiates as the engine does, without media: createOffer/createAnswer write a plain SDP
 * (one m-line per transceiver with its direction), the set*Description calls follow the signaling states,
 * setting the local description gathers one host candidate (an mDNS name, as the engine hands out), and once
 * both descriptions and a remote candidate are in, ICE reports CHECKING then CONNECTED. A remote m-line that
 * starts sending raises onTrack with the receiver's track. Observers are called on the caller's thread.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      Builder(List<String> urls) {
        this.urls = urls;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onTrack(RtpTransceiver transceiver) {}
  }

  private static final AtomicInteger ports = new AtomicInteger(50000);
  private final Observer observer;
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final String session = Long.toString(System.nanoTime());
  private final String host = UUID.randomUUID() + ".local";
  private final int port = ports.incrementAndGet();
  private int version;
  private String ufrag = newUfrag();
  private String remoteUfrag;
  private SignalingState signalingState = SignalingState.STABLE;
  private IceConnectionState iceState = IceConnectionState.NEW;
  private SessionDescription local;
  private SessionDescription remote;
  private boolean gathered;
  private boolean remoteCandidate;

  PeerConnection(Observer observer) {
    this.observer = observer;
  }

  private static String newUfrag() {
    return UUID.randomUUID().toString().substring(0, 8);
  }

  public synchronized List<RtpTransceiver> getTransceivers() {
    return new ArrayList<>(transceivers);
  }

  public synchronized RtpSender addTrack(MediaStreamTrack track) {
    MediaStreamTrack.MediaType type = track instanceof VideoTrack ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    RtpTransceiver transceiver = addTransceiver(type, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV));
    transceiver.getSender().setTrack(track, false);
    return transceiver.getSender();
  }

  /**
   * Neither this nor addTrack calls onRenegotiationNeeded here, unlike the library, so nothing
   * tells the observer that a new offer is due.
   */
  public synchronized RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
    RtpTransceiver transceiver = new RtpTransceiver(mediaType, init.direction);
    transceivers.add(transceiver);
    return transceiver;
  }

  public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (signalingState == SignalingState.CLOSED) {
      sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
      return;
    }
    for (RtpTransceiver transceiver : transceivers) if (transceiver.mid < 0) transceiver.mid = nextMid();
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(false)));
  }

  public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
      sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + signalingState);
      return;
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(true)));
  }

  private int nextMid() {
    int next = 0;
    for (RtpTransceiver transceiver : transceivers) next = Math.max(next, transceiver.mid + 1);
    return next;
  }

  private String sdp(boolean answer) {
    StringBuilder text = new StringBuilder("v=0\r\no=- ").append(session).append(' ').append(++version)
      .append(" IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\na=ice-ufrag:").append(ufrag).append("\r\n");
    for (int mid = 0; mid < nextMid(); mid++) {
      for (RtpTransceiver transceiver : transceivers) {
        if (transceiver.mid != mid) continue;
        RtpTransceiver.RtpTransceiverDirection direction = transceiver.getDirection();
        boolean send = direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
        boolean receive = direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
        if (answer) {
          send &= transceiver.remoteDirection.matches("sendrecv|recvonly");
          receive &= transceiver.remoteDirection.startsWith("send");
        }
        text.append(transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "m=audio 9 UDP/TLS/RTP/SAVPF 111" : "m=video 9 UDP/TLS/RTP/SAVPF 96")
          .append("\r\na=mid:").append(mid)
          .append("\r\na=").append(send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive")).append("\r\n");
      }
    }
    return text.toString();
  }

  /** The state a description of this type moves to, or null where the engine refuses it. */
  private SignalingState transition(SessionDescription.Type type, boolean isLocal) {
    SignalingState offered = isLocal ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
    SignalingState answered = isLocal ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
    if (type == SessionDescription.Type.OFFER && (signalingState == SignalingState.STABLE || signalingState == offered)) return offered;
    if (type == SessionDescription.Type.ANSWER && signalingState == answered) return SignalingState.STABLE;
    if (type == SessionDescription.Type.ROLLBACK && signalingState == offered) return SignalingState.STABLE;
    return null;
  }

  private void changeSignaling(SignalingState next) {
    if (next == signalingState) return;
    signalingState = next;
    observer.onSignalingChange(next);
  }

  public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
    SignalingState next = transition(description.type, true);
    if (next == null) {
      sdpObserver.onSetFailure("Failed to set local " + description.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
      return;
    }
    if (description.type != SessionDescription.Type.ROLLBACK) local = description;
    changeSignaling(next);
    sdpObserver.onSetSuccess();
    if (!gathered) {
      gathered = true;
      observer.onIceGatheringChange(IceGatheringState.GATHERING);
      observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 " + host + " " + port + " typ host generation 0 ufrag " + ufrag));
      observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }
    connectIfReady();
  }

  public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
    SignalingState next = transition(description.type, false);
    if (next == null) {
      sdpObserver.onSetFailure("Failed to set remote " + description.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
      return;
    }
    List<RtpTransceiver> started = new ArrayList<>();
    RtpTransceiver current = null;
    int mid = 0;
    // Only the ufrag, m= and direction lines are read, and any other text, even malformed SDP, is
    // accepted; the library fails to parse such a description and calls onSetFailure.
    for (String line : description.description.split("\r\n")) {
      if (line.startsWith("a=ice-ufrag:")) {
        String nextUfrag = line.substring(12);
        // An offer with new ICE credentials restarts ICE: gather again and wait for the peer's new candidates.
        if (description.type == SessionDescription.Type.OFFER && remoteUfrag != null && !remoteUfrag.equals(nextUfrag)) {
          ufrag = newUfrag();
          gathered = false;
          remoteCandidate = false;
        }
        remoteUfrag = nextUfrag;
      } else if (line.startsWith("m=")) {
        current = bind(mid++, line.startsWith("m=audio") ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
      } else if (current != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
        String direction = line.substring(2);
        if (direction.startsWith("send") && !current.remoteDirection.startsWith("send")) started.add(current);
        current.remoteDirection = direction;
      }
    }
    remote = description;
    changeSignaling(next);
    for (RtpTransceiver transceiver : started) observer.onTrack(transceiver);
    sdpObserver.onSetSuccess();
    connectIfReady();
  }

  /** The transceiver for a remote m-line: the one bound to it, else a free one of its kind, else a new one. */
  private RtpTransceiver bind(int mid, MediaStreamTrack.MediaType mediaType) {
    for (RtpTransceiver transceiver : transceivers) if (transceiver.mid == mid) return transceiver;
    for (RtpTransceiver transceiver : transceivers) {
      if (transceiver.mid < 0 && transceiver.getMediaType() == mediaType) {
        transceiver.mid = mid;
        return transceiver;
      }
    }
    RtpTransceiver created = addTransceiver(mediaType, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
    created.mid = mid;
    return created;
  }

  /**
   * The candidate itself is not read here: once a remote description is set, any candidate counts
   * and returns true, whatever its content or ufrag.
   */
  public synchronized boolean addIceCandidate(IceCandidate candidate) {
    if (remote == null) return false;
    remoteCandidate = true;
    connectIfReady();
    return true;
  }

  private void connectIfReady() {
    if (local == null || remote == null || !remoteCandidate || !gathered || iceState == IceConnectionState.CONNECTED || signalingState == SignalingState.CLOSED) return;
    iceState = IceConnectionState.CHECKING;
    observer.onIceConnectionChange(iceState);
    iceState = IceConnectionState.CONNECTED;
    observer.onIceConnectionChange(iceState);
  }

  public synchronized SessionDescription getLocalDescription() {
    return local;
  }

  public synchronized SessionDescription getRemoteDescription() {
    return remote;
  }

  public synchronized SignalingState signalingState() {
    return signalingState;
  }

  public synchronized IceConnectionState iceConnectionState() {
    return iceState;
  }

  /**
   * Only resets the local ufrag and gathering flags here; unlike the library, it does not call
   * onRenegotiationNeeded, so the caller must make the new offer itself.
   */
  public synchronized void restartIce() {
    ufrag = newUfrag();
    gathered = false;
    remoteCandidate = false;
  }

  /** No media flows, so the report holds no inbound audio. */
  public void getStats(RTCStatsCollectorCallback callback) {
    callback.onStatsDelivered(new RTCStatsReport(System.currentTimeMillis() * 1000, new HashMap<>()));
  }

  /**
   * Sets both states without telling the observer; the library's close reports the CLOSED
   * signaling and ICE states through it.
   */
  public synchronized void close() {
    signalingState = SignalingState.CLOSED;
    iceState = IceConnectionState.CLOSED;
  }

  public void dispose() {
    close();
  }
}
