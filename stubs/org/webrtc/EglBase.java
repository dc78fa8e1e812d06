// Stand-in for the WebRTC engine (see README): only what ScreenSharePlugin calls.
package org.webrtc;

public class EglBase {
  public static class Context {}

  private Context context = new Context();

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }

  public void release() {
    context = null;
  }
}
