/* Stand-in for org.webrtc.VideoTrack (io.getstream:stream-webrtc-android): a track with no frames for its sinks. */
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
  public void addSink(VideoSink sink) {}

  public void removeSink(VideoSink sink) {}
}
