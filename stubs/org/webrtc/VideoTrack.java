// Stand-in for the WebRTC engine (see README): only what ScreenSharePlugin calls.
package org.webrtc;

public class VideoTrack {
  final String id;
  final VideoSource source;

  VideoTrack(String id, VideoSource source) {
    this.id = id;
    this.source = source;
  }

  public void dispose() {}
}
