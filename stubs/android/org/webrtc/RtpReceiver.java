/* Stand-in for org.webrtc.RtpReceiver (io.getstream:stream-webrtc-android): holds the remote track. */
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) {
    this.track = track;
  }

  public MediaStreamTrack track() {
    return track;
  }
}
