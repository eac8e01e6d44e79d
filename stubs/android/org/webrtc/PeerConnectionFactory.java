/*
 * Stand-in for org.webrtc.PeerConnectionFactory (io.getstream:stream-webrtc-android), whose native engine
 * cannot load under Robolectric. Test class path only; the real library stays the app's dependency.
 * Only the classes that reach the native engine stand in here (this folder); the library's plain Java
 * classes (SessionDescription, IceCandidate, MediaConstraints, SdpObserver, RTCStats...) are used as they are.
 */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
  private static boolean initialized;

  public static class InitializationOptions {
    public static Builder builder(Context context) {
      return new Builder();
    }

    public static class Builder {
      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
      return new PeerConnectionFactory();
    }
  }

  public static void initialize(InitializationOptions options) {
    initialized = true;
  }

  public static Builder builder() {
    return new Builder();
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack();
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack();
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
    return new PeerConnection(observer);
  }

  public void dispose() {}
}
