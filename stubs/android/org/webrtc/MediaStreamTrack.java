/* Stand-in for org.webrtc.MediaStreamTrack (io.getstream:stream-webrtc-android): no media, only the enabled flag. */
package org.webrtc;

public class MediaStreamTrack {
  public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

  private boolean enabled = true;
  private boolean disposed;

  /**
   * Answers even after dispose in this stub, where the library throws IllegalStateException.
   */
  public boolean enabled() {
    return enabled;
  }

  public boolean setEnabled(boolean enabled) {
    if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    this.enabled = enabled;
    return true;
  }

  public void dispose() {
    disposed = true;
  }
}
