// Stand-in for the WebRTC engine (see README): only what ScreenSharePlugin calls.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/** Captures the screen that the consent data grants; here no frames, only the format. */
public class ScreenCapturerAndroid {
  private final Intent mediaProjectionPermissionResultData;
  private final MediaProjection.Callback mediaProjectionCallback;
  private CapturerObserver capturerObserver;
  private boolean capturing;

  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
    this.mediaProjectionCallback = mediaProjectionCallback;
  }

  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
    this.capturerObserver = capturerObserver;
  }

  public void startCapture(int width, int height, int framerate) {
    if (capturerObserver == null || mediaProjectionPermissionResultData == null) {
      throw new IllegalStateException("ScreenCapturerAndroid is not initialized");
    }
    capturing = true;
    capturerObserver.onCapturerStarted(width, height, framerate);
  }

  /** Ending capture ends the projection, which tells its callback. */
  public void stopCapture() {
    if (!capturing) return;
    capturing = false;
    capturerObserver.onCapturerStopped();
    mediaProjectionCallback.onStop();
  }

  public void dispose() {
    stopCapture();
  }
}
