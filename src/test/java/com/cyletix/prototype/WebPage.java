package com.cyletix.prototype;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts MainActivity on Robolectric and plays the web page's part: messages go in through the
 * bridge's androidBridge interface, as window.androidBridge.postMessage sends them, and each
 * window.Capacitor.fromNative(...) that the WebView evaluates comes back, answers and events alike.
 */
final class WebPage {
  static final String FROM_NATIVE = "window.Capacitor.fromNative(";
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  /** What came back so far, in order: the JSON that fromNative was given. */
  final List<JSONObject> received = new ArrayList<>();
  private final RecordingWebView webView;
  private final MessageHandler androidBridge;
  private int callbacks;
  private int read;

  WebPage() {
    // Robolectric has no WebView provider; Capacitor's Bridge reads the package's version.
    PackageInfo provider = new PackageInfo();
    provider.packageName = "com.android.webview";
    provider.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(provider);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = Shadow.extract(activity.getBridge().getWebView());
    androidBridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
  }

  /**
   * Posts one message as the page sends it and returns its callbackId, once Capacitor's plugin
   * thread has run the plugin method: what it left for the main looper waits for idle().
   */
  String post(String message) throws Exception {
    androidBridge.postMessage(message);
    CountDownLatch dispatched = new CountDownLatch(1);
    activity.getBridge().execute(dispatched::countDown);
    assertTrue(dispatched.await(5, TimeUnit.SECONDS));
    return new JSONObject(message).getString("callbackId");
  }

  String send(String plugin, String method, String options) throws Exception {
    return post("{\"type\":\"message\",\"callbackId\":\"" + ++callbacks + "\",\"pluginId\":\"" + plugin
      + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
  }

  /** Sends a call and returns its answer: success with data, or error. */
  JSONObject call(String plugin, String method, String options) throws Exception {
    JSONObject answer = await(send(plugin, method, options), 5000);
    assertNotNull("no answer to " + plugin + "." + method, answer);
    return answer;
  }

  /** Runs the main looper until something answers callbackId, or null after millis. */
  JSONObject await(String callbackId, int millis) throws Exception {
    for (int waited = 0; waited <= millis; waited += 10) {
      idle();
      List<JSONObject> answers = answers(callbackId);
      if (!answers.isEmpty()) return answers.get(0);
      Thread.sleep(10);
    }
    return null;
  }

  /** Runs what is due on the main looper and reads what came back. */
  void idle() throws JSONException {
    shadowOf(Looper.getMainLooper()).idle();
    for (String script : webView.scripts.subList(read, webView.scripts.size())) {
      if (script.startsWith(FROM_NATIVE)) {
        received.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
      }
    }
    read = webView.scripts.size();
  }

  /** What came back for callbackId: a call's answer, or each event of a listener. */
  List<JSONObject> answers(String callbackId) throws JSONException {
    List<JSONObject> values = new ArrayList<>();
    for (JSONObject value : received) {
      if (value.getString("callbackId").equals(callbackId)) values.add(value);
    }
    return values;
  }
}
