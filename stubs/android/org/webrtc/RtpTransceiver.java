/* Stand-in for org.webrtc.RtpTransceiver (io.getstream:stream-webrtc-android): one m-line of a connection. */
package org.webrtc;

public class RtpTransceiver {
  public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

  public static final class RtpTransceiverInit {
    final RtpTransceiverDirection direction;

    public RtpTransceiverInit(RtpTransceiverDirection direction) {
      this.direction = direction;
    }
  }

  private final MediaStreamTrack.MediaType mediaType;
  private final RtpSender sender = new RtpSender();
  private final RtpReceiver receiver;
  private RtpTransceiverDirection direction;
  /** The m-line index this transceiver is bound to, -1 until it is negotiated. */
  int mid = -1;
  /** The direction the remote description last gave this m-line. */
  String remoteDirection = "inactive";

  RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction) {
    this.mediaType = mediaType;
    this.direction = direction;
    receiver = new RtpReceiver(mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? new AudioTrack() : new VideoTrack());
  }

  public MediaStreamTrack.MediaType getMediaType() {
    return mediaType;
  }

  public RtpSender getSender() {
    return sender;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }

  public RtpTransceiverDirection getDirection() {
    return direction;
  }

  public boolean setDirection(RtpTransceiverDirection direction) {
    this.direction = direction;
    return true;
  }
}
