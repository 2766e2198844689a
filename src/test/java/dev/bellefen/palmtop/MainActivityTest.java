/*
 * Launches MainActivity under Robolectric through Host and checks what the bridge ends up with:
 * the in-house plugins, the start URL, the keyboard margin, shared content and notification taps.
 * Results are read from the last script the bridge evaluated in the shadow web view. Each check
 * therefore sees only the latest script, so the assertions follow the order of the intents.
 */
package dev.bellefen.palmtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startBuildsTheBridgeWithTheInHousePlugins() {
    Bridge bridge = Host.launch(Host.launcher()).get().getBridge();
    // The message names the plugin id that failed to register.
    for (String id : new String[] {"InstallSource", "LiveUpdate", "StudioPush", "TeamSpace", "StudioTunnel"}) {
      assertNotNull(id, bridge.getPlugin(id));
    }
    assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
  }

  @Test
  public void theWebViewEndsAboveTheKeyboard() {
    WebView web = Host.launch(Host.launcher()).get().getBridge().getWebView();
    // An IME inset of 700 px at the bottom becomes a 700 px bottom margin through KeyboardInsets.
    ViewCompat.dispatchApplyWindowInsets(web, new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 700)).build());
    assertEquals(700, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).bottomMargin);
    // Insets without an IME have a bottom of 0, so the margin goes back to 0.
    ViewCompat.dispatchApplyWindowInsets(web, new WindowInsetsCompat.Builder().build());
    assertEquals(0, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).bottomMargin);
  }

  @Test
  public void sharesReachTheWebViewColdAndWarm() throws Exception {
    Uri file = Uri.parse("content://files/notes.txt");
    // Registers the stream's content so the activity can read the shared file.
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .registerInputStream(file, new ByteArrayInputStream("line one".getBytes()));
    Intent cold = share("Notes", "see attached").putExtra(Intent.EXTRA_STREAM, file);
    ActivityController<MainActivity> c = Host.launch(cold);
    Bridge bridge = c.get().getBridge();
    JSONObject shared = shared(Host.js(bridge));
    assertEquals("Notes", shared.getString("title"));
    // The stream's content arrives as text, and its name is read as notes.txt.
    assertEquals("line one", shared.getString("file"));
    assertEquals("notes.txt", shared.getString("name"));

    // A warm share through newIntent on the running activity, with an empty subject.
    c.newIntent(share("", "https://example.com/x"));
    assertEquals("https://example.com/x", shared(Host.js(bridge)).getString("text"));

    // A stream that can't be read drops the share.
    c.newIntent(share("Lost", "").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://files/gone")));
    // Resuming lets any delivery queued for the new intent run before the check.
    c.resume();
    assertFalse(Host.js(bridge).contains("Lost"));
  }

  @Test
  public void aTappedNotificationOpensItsApp() throws Exception {
    ActivityController<MainActivity> c = Host.launch(Host.launcher()
        .putExtra(StudioMessagingService.EXTRA_OPEN, "crm.orders"));
    Bridge bridge = c.get().getBridge();
    // The event waits for the web app's listener.
    JSONObject open = Host.call(bridge, "StudioPush", "addListener", new JSONObject().put("eventName", "open"));
    assertEquals("crm.orders", open.getJSONObject("data").getString("app"));
    // The extra is removed from the intent once it is delivered.
    assertFalse(c.get().getIntent().hasExtra(StudioMessagingService.EXTRA_OPEN));

    // A target of "../admin" is not delivered, and the extra stays on the intent.
    c.newIntent(new Intent().putExtra(StudioMessagingService.EXTRA_OPEN, "../admin"));
    assertTrue(c.get().getIntent().hasExtra(StudioMessagingService.EXTRA_OPEN));
    assertFalse(Host.js(bridge).contains("admin"));
  }

  private static Intent share(String subject, String text) {
    return new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
  }

  private static JSONObject shared(String js) throws Exception {
    // Takes the JSON assigned to __palmtopShared, up to the next "; ".
    int at = js.indexOf("__palmtopShared = ") + "__palmtopShared = ".length();
    return new JSONObject(js.substring(at, js.indexOf("; ", at)));
  }
}
