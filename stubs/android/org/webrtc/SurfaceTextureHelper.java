/* Stand-in for org.webrtc.SurfaceTextureHelper (io.getstream:stream-webrtc-android): no texture, no thread. */
package org.webrtc;

public class SurfaceTextureHelper {
  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper();
  }

  public void dispose() {}
}
