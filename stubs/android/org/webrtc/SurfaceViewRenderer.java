/* Stand-in for org.webrtc.SurfaceViewRenderer (io.getstream:stream-webrtc-android): a plain View that draws nothing. */
package org.webrtc;

import android.content.Context;
import android.view.View;

public class SurfaceViewRenderer extends View implements VideoSink {
  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  /**
   * Ignores the events here, so onFirstFrameRendered and onFrameResolutionChanged never come,
   * unlike the library's renderer.
   */
  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {}

  public void setMirror(boolean mirror) {}

  public void setEnableHardwareScaler(boolean enabled) {}

  public void release() {}

  @Override
  public void onFrame(VideoFrame frame) {}
}
