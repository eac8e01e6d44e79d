/* Stand-in for org.webrtc.AudioSource (io.getstream:stream-webrtc-android): no microphone behind it. */
package org.webrtc;

public class AudioSource {
  public void dispose() {}
}
