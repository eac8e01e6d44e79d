/* Stand-in for org.webrtc.ScreenCapturerAndroid (io.getstream:stream-webrtc-android): projects and captures nothing. */
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid {
  public ScreenCapturerAndroid(Intent permissionData, MediaProjection.Callback callback) {}

  public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) {}

  /**
   * The permission data and callback go unused here; the library's startCapture uses them to get a
   * MediaProjection.
   */
  public void startCapture(int width, int height, int framerate) {}

  public void stopCapture() {}

  public void dispose() {}
}
