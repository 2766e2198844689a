/*
 * Checks, under Robolectric, how the team space is opened from the main activity's bridge and how
 * its web view behaves. It covers which extras reach TeamSpaceActivity, which URLs stay in the web
 * view or leave as ACTION_VIEW intents, and when a camera request is granted. Two tests set
 * FLAG_DEBUGGABLE on the application partway through, so steps before that show release behavior
 * and steps after it show debuggable behavior, such as the dev page being passed on and loaded.
 */
package dev.bellefen.palmtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TeamSpaceTest {

  /**
   * Both calls use the same launched MainActivity, and getNextStartedActivity takes each started
   * intent off the shadow's queue, so the second read sees only the second call's intent.
   */
  @Test
  public void openStartsTheTeamSpaceWithTheExtrasItAccepts() throws Exception {
    MainActivity main = Host.launch(Host.launcher()).get();
    JSONObject r = Host.call(main.getBridge(), "TeamSpace", "open",
        new JSONObject().put("lang", "pt-br").put("dev", "http://localhost:5173/"));
    assertEquals("{\"opened\":true}", r.getJSONObject("data").toString());
    Intent started = shadowOf(main).getNextStartedActivity();
    assertEquals(TeamSpaceActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("pt-br", started.getStringExtra("lang"));
    assertFalse("a release build passes no dev page", started.hasExtra("dev"));

    // From here the app counts as debuggable, so the dev URL is passed on.
    RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    Host.call(main.getBridge(), "TeamSpace", "open",
        new JSONObject().put("lang", "pt-BR").put("dev", "http://localhost:5173/"));
    started = shadowOf(main).getNextStartedActivity();
    // "pt-BR" differs from the accepted "pt-br" only in case, yet no lang extra is passed.
    assertNull(started.getStringExtra("lang"));
    assertEquals("http://localhost:5173/", started.getStringExtra("dev"));
  }

  @Test
  public void theSpaceKeepsItsHostsInsideAndHandsOthersOut() {
    // The app is not debuggable yet, so the dev extra is ignored and the space URL is loaded with
    // the lang as a query parameter.
    Activity space = space(new Intent().putExtra("lang", "de").putExtra("dev", "http://localhost:5173/"));
    WebView web = web(space);
    assertEquals("https://space.example/?lang=de", shadowOf(web).getLastLoadedUrl());
    // A host other than the space can still be kept inside the web view.
    assertFalse(leaves(web, "https://meet.example/room/1"));
    assertTrue(leaves(web, "http://localhost:5173/"));
    assertEquals(Intent.ACTION_VIEW, shadowOf(space).getNextStartedActivity().getAction());
    // The space host on another port counts as outside and is opened by an ACTION_VIEW intent
    // carrying that exact URI.
    assertTrue(leaves(web, "https://space.example:8443/"));
    assertEquals(Uri.parse("https://space.example:8443/"), shadowOf(space).getNextStartedActivity().getData());
    // An intent: URL is taken away from the web view but starts no activity.
    assertTrue(leaves(web, "intent://space.example/#Intent;end"));
    assertNull("other schemes are dropped", shadowOf(space).getNextStartedActivity());

    RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    // Once debuggable, the dev page replaces the space URL with no lang added, and another path on
    // the dev origin stays inside.
    web = web(space(new Intent().putExtra("lang", "en").putExtra("dev", "http://localhost:5173/board")));
    assertEquals("http://localhost:5173/board", shadowOf(web).getLastLoadedUrl());
    assertFalse(leaves(web, "http://localhost:5173/other"));
  }

  @Test
  public void onlyTheSpaceGetsTheCamera() {
    Activity space = space(new Intent());
    WebView web = web(space);
    // A request from any other origin is denied at once.
    Camera outside = new Camera("https://ads.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    shadowOf(web).getWebChromeClient().onPermissionRequest(outside);
    assertEquals(Boolean.FALSE, outside.granted);
    // Even from the space, asking for audio along with video is denied as a whole.
    Camera both = new Camera(TeamSpaceActivity.SPACE, PermissionRequest.RESOURCE_VIDEO_CAPTURE,
        PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    shadowOf(web).getWebChromeClient().onPermissionRequest(both);
    assertEquals(Boolean.FALSE, both.granted);

    Camera asked = new Camera(TeamSpaceActivity.SPACE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    shadowOf(web).getWebChromeClient().onPermissionRequest(asked);
    assertNull("waits for the user", asked.granted);
    // The grant waits for the activity's permission result, and a granted CAMERA result passes the
    // pending request on to grant.
    space.onRequestPermissionsResult(42, new String[] {Manifest.permission.CAMERA},
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(Boolean.TRUE, asked.granted);
  }

  /**
   * setup() drives the activity through create, start and resume, so its web view is built and its
   * first URL is loaded before the test reads it.
   */
  private static Activity space(Intent intent) {
    return Robolectric.buildActivity(TeamSpaceActivity.class, intent).setup().get();
  }

  private static WebView web(Activity space) {
    // Relies on the layout: the content view's first child holds the WebView as its own first
    // child, and a change to that nesting breaks these casts.
    ViewGroup root = (ViewGroup) ((ViewGroup) space.findViewById(android.R.id.content)).getChildAt(0);
    return (WebView) root.getChildAt(0);
  }

  /**
   * Returns the client's shouldOverrideUrlLoading answer: true when the URL is taken out of the
   * web view, false when the web view loads it itself.
   */
  private static boolean leaves(WebView web, String url) {
    WebViewClient client = shadowOf(web).getWebViewClient();
    return client.shouldOverrideUrlLoading(web, Host.request("GET", url, Collections.emptyMap()));
  }

  /**
   * Records the outcome of a permission request: granted stays null until grant or deny is called,
   * so null shows the request is still waiting.
   */
  private static final class Camera extends PermissionRequest {
    final String origin;
    final String[] resources;
    Boolean granted;

    Camera(String origin, String... resources) {
      this.origin = origin;
      this.resources = resources;
    }

    @Override public Uri getOrigin() { return Uri.parse(origin); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] r) { granted = true; }
    @Override public void deny() { granted = false; }
  }
}
