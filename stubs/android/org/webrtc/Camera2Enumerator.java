/* Stand-in for org.webrtc.Camera2Enumerator (io.getstream:stream-webrtc-android); see CameraEnumerator. */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {
  public Camera2Enumerator(Context context) {}

  public static boolean isSupported(Context context) {
    // Always true in this stub; the library gives false when a camera's Camera2 support is only
    // legacy.
    return true;
  }
}
