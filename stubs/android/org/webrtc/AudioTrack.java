/* Stand-in for org.webrtc.AudioTrack (io.getstream:stream-webrtc-android): a track with no sound. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {}
