// Stand-in for the WebRTC engine (see README): only what ScreenSharePlugin calls.
package org.webrtc;

public class VideoSource {
  int width;
  int height;
  int framerate;

  /**
   * Only records the capture format; no frames pass.
   */
  private final CapturerObserver observer = new CapturerObserver() {
    @Override
    public void onCapturerStarted(int width, int height, int framerate) {
      VideoSource.this.width = width;
      VideoSource.this.height = height;
      VideoSource.this.framerate = framerate;
    }

    @Override
    public void onCapturerStopped() {
      framerate = 0;
    }
  };

  public CapturerObserver getCapturerObserver() {
    return observer;
  }

  public void dispose() {}
}
