package br.com.solvivo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: starts MainActivity and calls its plugins the way the web app does. */
final class WebApp {
  final MainActivity activity;
  private int callbacks;

  WebApp() {
    // Robolectric has no system WebView, and Capacitor refuses to start without a current one.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webView);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Posts a call to the bridge and returns what it answers: window.Capacitor.fromNative's data. */
  JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    Object handler = shadowOf(webView).getJavascriptInterface("androidBridge");
    Method postMessage = handler.getClass().getMethod("postMessage", String.class);
    String callbackId = String.valueOf(++callbacks);
    postMessage.invoke(handler, new JSONObject()
        .put("type", "message").put("callbackId", callbackId).put("pluginId", pluginId)
        .put("methodName", method).put("options", options == null ? new JSONObject() : options)
        .toString());
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    ShadowLooper.idleMainLooper();
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    JSONObject reply = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    if (!callbackId.equals(reply.getString("callbackId"))) throw new AssertionError("no reply: " + js);
    return reply;
  }
}
