/*
 * Drives MainActivity under Robolectric in place of the page and of Android. post hands one JSON
 * call to the bridge. It then repeats a round: it waits for the plugin thread, reads each new
 * script the bridge evaluates on the WebView, plays Android's part and runs main-looper tasks one
 * by one. It stops when the call's final answer arrives or 60 rounds pass. Services live in
 * services from start to stop, so tests can inspect them, and consentRequests counts the consent
 * screens answered across all posts.
 */
package com.zalvatix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part around MainActivity under Robolectric: posts the page's calls to Capacitor's
 * androidBridge, plays Android's part (runs the services that the app starts, destroys those it
 * stops, answers the screen-capture consent) and collects what comes back to the page.
 */
class Host {
  final MainActivity activity;
  /**
   * Class name to controller of each service started and not yet stopped.
   */
  final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /** The answer to the next screen-capture consent. */
  boolean grantConsent = true;
  int consentRequests;
  private final WebView webView;
  private final MessageHandler androidBridge;
  private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
  /**
   * Compared by reference in post, so an equal text from a later evaluation still counts when it
   * is another String object.
   */
  private String lastScript;

  Host() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.0.0";
    // Set before buildActivity, so the WebView package is in place when the bridge starts.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
    androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
  }

  /** Posts one page message and returns each message sent back to the page until it is answered. */
  List<JSONObject> post(String message) throws Exception {
    // This id marks the reply that answers the call.
    String callbackId = new JSONObject(message).getString("callbackId");
    androidBridge.postMessage(message);
    List<JSONObject> received = new ArrayList<>();
    // 3 s of the main looper's clock: longer than any wait of the app's own.
    for (int step = 0; step < 60; step += 1) {
      CountDownLatch pluginThreadDone = new CountDownLatch(1);
      // Queues an empty task on the bridge's plugin thread and waits for it, so plugin work queued
      // earlier has run; the 10 s wait is real time and its timeout result is not checked.
      activity.getBridge().execute(pluginThreadDone::countDown);
      pluginThreadDone.await(10, TimeUnit.SECONDS);
      boolean answered = false;
      while (true) {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        if (script != null && script != lastScript) {
          lastScript = script;
          // The script calls a function whose one argument is the reply, so the text between the
          // first '(' and the last ')' is parsed: f({"save":false}) gives {"save":false}.
          JSONObject reply = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
          received.add(reply);
          // Only a reply with this id and save false ends the wait; kept calls such as listeners
          // reply with save true, possibly many times.
          answered |= reply.getString("callbackId").equals(callbackId) && !reply.getBoolean("save");
        }
        playAndroid();
        // Breaks when no task is due now; delayed tasks wait for idleFor below.
        if (mainLooper.isIdle()) break;
        // One task at a time, so each evaluated script is read before a later one replaces it.
        mainLooper.runOneTask();
      }
      if (answered) break;
      mainLooper.idleFor(Duration.ofMillis(50));
    }
    return received;
  }

  private void playAndroid() throws Exception {
    ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    // A service started again is not created twice; it only gets another startCommand.
    for (Intent started; (started = application.getNextStartedService()) != null; ) {
      String name = started.getComponent().getClassName();
      ServiceController<? extends Service> service = services.get(name);
      if (service == null) {
        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
        services.put(name, service);
      }
      service.startCommand(0, 1);
    }
    for (Intent stopped; (stopped = application.getNextStoppedService()) != null; ) {
      // A stop for a service not in the map is ignored.
      ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
      if (service != null) service.destroy();
    }
    // Any activity started for a result is taken as the screen-capture consent and answered with
    // an empty Intent as data.
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    if (consent != null) {
      consentRequests += 1;
      shadowOf(activity).receiveResult(consent.intent, grantConsent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
    }
  }
}
