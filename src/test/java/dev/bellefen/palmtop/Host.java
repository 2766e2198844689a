package dev.bellefen.palmtop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The host's part under Robolectric, and the web app's side of the bridge. */
final class Host {
  private static final AtomicInteger CALLBACKS = new AtomicInteger();

  private Host() {}

  /** MainActivity created, started and resumed with the intent, on a current WebView. */
  static ActivityController<MainActivity> launch(Intent intent) {
    // Without a current WebView package the activity shows Capacitor's notice and has no bridge.
    PackageInfo webview = new PackageInfo();
    webview.packageName = "com.google.android.webview";
    webview.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webview);
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
    // Runs the work that startup posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
    return c;
  }

  static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
  }

  /** A main-frame request as the web view hands it to its client. */
  static WebResourceRequest request(String method, String url, Map<String, String> headers) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return headers; }
    };
  }

  /** The last script the bridge ran in the web view. */
  static String js(Bridge bridge) {
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
  }

  /** A web call, posted as the web app's bridge posts it; the answer is what the bridge hands
   * back to the web view: {success, data} or {success: false, error}. */
  static JSONObject call(Bridge bridge, String plugin, String method, JSONObject options)
      throws Exception {
    return answer(bridge, "\"callbackId\":\"" + post(bridge, plugin, method, options) + "\"");
  }

  /** Posts a web call without waiting for its answer; returns its callback id. */
  static String post(Bridge bridge, String plugin, String method, JSONObject options)
      throws Exception {
    // Ids stay unique across every test in the JVM, so answer can never match a callback left over
    // from an earlier call.
    String id = "t" + CALLBACKS.incrementAndGet();
    // Reaches Bridge's private msgHandler by reflection. This breaks if Capacitor renames the
    // field or its postMessage.
    Field f = Bridge.class.getDeclaredField("msgHandler");
    f.setAccessible(true);
    Object handler = f.get(bridge);
    handler.getClass().getMethod("postMessage", String.class).invoke(handler, new JSONObject()
        .put("type", "message").put("callbackId", id).put("pluginId", plugin)
        .put("methodName", method).put("options", options).toString());
    return id;
  }

  /** Waits up to 20 s for a script to the web view that carries the given text. */
  static JSONObject answer(Bridge bridge, String carrying) throws Exception {
    // Polls every 10 ms. Only the last evaluated script is seen, so an answer followed quickly by
    // another script is missed.
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end;) {
      String js = js(bridge);
      if (js != null && js.contains(carrying)) {
        // The payload is the text between the script's first '(' and its last ')'.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no answer carrying " + carrying);
  }
}
