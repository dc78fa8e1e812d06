package com.zalvatix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins in the app's own source must be registered before the bridge is built.
    registerPlugin(ScreenSharePlugin.class);
    registerPlugin(VoiceCallPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
