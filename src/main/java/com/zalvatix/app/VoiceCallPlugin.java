/*
 * Lets the script start and stop VoiceCallService. start uses startForegroundService on Android O
 * and later and resolves running true; errors are rejected.
 */
package com.zalvatix.app;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "VoiceCall")
public class VoiceCallPlugin extends Plugin {
  @PluginMethod
  public void start(PluginCall call) {
    try {
      Intent intent = new Intent(getContext(), VoiceCallService.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getContext().startForegroundService(intent);
      } else {
        getContext().startService(intent);
      }

      JSObject result = new JSObject();
      result.put("running", true);
      call.resolve(result);
    } catch (Exception error) {
      call.reject("No se pudo iniciar el servicio de voz.", error);
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    try {
      Intent intent = new Intent(getContext(), VoiceCallService.class);
      // Stopping a service that is not running is not an error, so this still resolves running
      // false.
      getContext().stopService(intent);

      JSObject result = new JSObject();
      result.put("running", false);
      call.resolve(result);
    } catch (Exception error) {
      call.reject("No se pudo detener el servicio de voz.", error);
    }
  }
}
