/* Stand-in for org.webrtc.DefaultVideoEncoderFactory (io.getstream:stream-webrtc-android): encodes nothing. */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}

  @Override
  public VideoEncoder createEncoder(VideoCodecInfo info) {
    return null;
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    // Empty here; the library lists the codecs it can encode, VP8 among them.
    return new VideoCodecInfo[0];
  }
}
