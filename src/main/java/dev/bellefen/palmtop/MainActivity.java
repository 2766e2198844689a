package dev.bellefen.palmtop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

  private JSONObject pendingShare = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Register the in-house plugins before super.onCreate so the bridge
    // picks them up when it is built.
    registerPlugin(InstallSourcePlugin.class);
    registerPlugin(LiveUpdatePlugin.class);
    registerPlugin(StudioPushPlugin.class);
    registerPlugin(TeamSpacePlugin.class);
    registerPlugin(TunnelPlugin.class);
    super.onCreate(savedInstanceState);
    // Keep the webview tracking the soft keyboard.
    KeyboardInsets.install(this);
    // Shares and opens of the launch intent are already handled: BridgeActivity.load() passes it
    // through onNewIntent inside super.onCreate, and a second read would deliver a share twice.
    // A local notification tap that cold-launched the activity is forwarded
    // to the bridge explicitly.
    Intent launch = getIntent();
    // Only on a fresh launch: after a recreation the same intent would otherwise be forwarded
    // again.
    if (savedInstanceState == null && launch != null
        && launch.hasExtra("LocalNotificationId")
        && getBridge() != null) {
      getBridge().onNewIntent(launch);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent current for code that reads it after a warm relaunch.
    setIntent(intent);
    handleSend(intent);
    handleOpen(intent);
  }

  /** Deliver a tapped push notification to the app layer: StudioMessagingService
   * stashes the target app as an intent extra, so a cold start is handled
   * the same way as a warm one. */
  private void handleOpen(Intent intent) {
    if (intent == null) return;
    String id = intent.getStringExtra(StudioMessagingService.EXTRA_OPEN);
    // Ids that fail the pattern are ignored and left on the intent; a valid id is removed so a
    // recreation does not fire the open again.
    if (id == null || !id.matches("^[A-Za-z0-9][A-Za-z0-9_.-]{0,99}$")) return;
    intent.removeExtra(StudioMessagingService.EXTRA_OPEN);
    StudioPushPlugin.deliverOpen(id);
  }

  /** Capture a SEND intent (another app shared content) and hand it to the
   * webview as JSON; a streamed file is read up to about 8 MB. */
  private void handleSend(Intent intent) {
    // Only ACTION_SEND is handled; any failure while building the payload, including an unreadable
    // stream, drops the share entirely.
    if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
    try {
      JSONObject payload = new JSONObject();
      payload.put("at", System.currentTimeMillis());
      payload.put("title", intent.getStringExtra(Intent.EXTRA_SUBJECT) == null ? ""
          : intent.getStringExtra(Intent.EXTRA_SUBJECT));
      payload.put("text", intent.getStringExtra(Intent.EXTRA_TEXT) == null ? ""
          : intent.getStringExtra(Intent.EXTRA_TEXT));
      payload.put("url", "");
      Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (stream != null) {
        StringBuilder body = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
            getContentResolver().openInputStream(stream)))) {
          char[] buf = new char[8192];
          int n; long total = 0;
          // The reader decodes with the platform default charset, so a binary stream arrives as
          // lossy text.
          while ((n = r.read(buf)) > 0) {
            total += n;
            // The cap counts chars, not bytes, and the chunk that crosses 8,000,000 is discarded,
            // so the body stops just under the limit.
            if (total > 8_000_000) break;
            body.append(buf, 0, n);
          }
        }
        payload.put("file", body.toString());
        payload.put("name", stream.getLastPathSegment() == null ? "" : stream.getLastPathSegment());
      }
      // Held until deliver succeeds, so a share that arrives before the bridge or webview exists
      // is not lost.
      pendingShare = payload;
      deliver();
    } catch (Exception e) { pendingShare = null; }
  }

  private void deliver() {
    if (pendingShare == null || getBridge() == null) return;
    WebView webview = getBridge().getWebView();
    if (webview == null) return;
    // The payload is cleared before posting, so a later onResume cannot inject the same share
    // twice.
    String json = pendingShare.toString();
    pendingShare = null;
    webview.post(() -> webview.evaluateJavascript(
        "(function(){ try { window.__palmtopShared = " + json + "; "
        + "if (window.palmtopReceiveShared) window.palmtopReceiveShared(window.__palmtopShared); "
        + "else { location.hash = '#import-native'; } } catch (e) {} })();", null));
  }

  @Override
  public void onResume() {
    super.onResume();
    // Re-deliver a pending share once the webview is available.
    deliver();
  }
}
