/* Stand-in for org.webrtc.RtpSender (io.getstream:stream-webrtc-android): holds the track it would send. */
package org.webrtc;

public class RtpSender {
  private MediaStreamTrack track;

  public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
    this.track = track;
    return true;
  }

  public MediaStreamTrack track() {
    return track;
  }
}
