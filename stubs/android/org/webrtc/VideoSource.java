/* Stand-in for org.webrtc.VideoSource (io.getstream:stream-webrtc-android): no frames reach it. */
package org.webrtc;

public class VideoSource {
  /** No frames flow, so capturers get no observer. */
  public CapturerObserver getCapturerObserver() {
    return null;
  }

  public void dispose() {}
}
