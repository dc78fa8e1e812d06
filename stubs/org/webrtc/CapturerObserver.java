// Stand-in for the WebRTC engine (see README): only what ScreenSharePlugin calls.
package org.webrtc;

/** What a capturer tells its video source: the format it captures in, and that it stopped. */
public interface CapturerObserver {
  void onCapturerStarted(int width, int height, int framerate);

  void onCapturerStopped();
}
