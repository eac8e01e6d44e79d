/* Stand-in for org.webrtc.Camera1Enumerator (io.getstream:stream-webrtc-android); see CameraEnumerator. */
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
  public Camera1Enumerator(boolean captureToTexture) {}
}
