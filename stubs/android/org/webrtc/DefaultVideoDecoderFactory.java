/* Stand-in for org.webrtc.DefaultVideoDecoderFactory (io.getstream:stream-webrtc-android): decodes nothing. */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context context) {}

  @Override
  public VideoDecoder createDecoder(VideoCodecInfo info) {
    // Null for every codec here; the library returns a decoder for the codecs it supports.
    return null;
  }
}
