/* Stand-in for org.webrtc.CameraVideoCapturer (io.getstream:stream-webrtc-android): captures nothing. */
package org.webrtc;

public interface CameraVideoCapturer {
  interface CameraEventsHandler {}

  /**
   * The observer is ignored here, so nothing reports capture starting or delivers frames, as the
   * library's capturer does.
   */
  default void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) {}

  default void startCapture(int width, int height, int framerate) {}

  default void stopCapture() throws InterruptedException {}

  default void dispose() {}
}
