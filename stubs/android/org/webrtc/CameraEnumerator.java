/* Stand-in for org.webrtc.CameraEnumerator (io.getstream:stream-webrtc-android): the phone has one front camera. */
package org.webrtc;

public interface CameraEnumerator {
  default String[] getDeviceNames() {
    return new String[] {"1"};
  }

  default boolean isFrontFacing(String deviceName) {
    return true;
  }

  default CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraVideoCapturer() {};
  }
}
