package dev.bellefen.palmtop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
  private Bridge bridge;
  private WebView web;

  /**
   * Each test gets a freshly launched MainActivity and its bridge's web view.
   */
  @Before
  public void launch() {
    bridge = Host.launch(Host.launcher()).get().getBridge();
    web = bridge.getWebView();
  }

  private WebResourceResponse load(String method, String url, Map<String, String> headers) {
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Host.request(method, url, headers));
  }

  @Test
  public void aRequestIsAnsweredByTheWebApp() throws Exception {
    // Registers the page-side listener for request events; the last test adds none, and its GET
    // gets 503.
    Host.post(bridge, "StudioTunnel", "addListener", new JSONObject().put("eventName", "request"));
    // Calls run in order: once this one is answered, the listener is there.
    Host.call(bridge, "StudioTunnel", "respond", new JSONObject().put("rid", "none"));
    Map<String, String> headers = new HashMap<>();
    headers.put("Accept", "text/html");
    headers.put("Cookie", "secret");
    // The load blocks until the web app responds, so it runs off the test thread.
    CompletableFuture<WebResourceResponse> page =
        CompletableFuture.supplyAsync(() -> load("GET", "https://my-laptop.localhost/index.html", headers));

    // Waits for the forwarded request event, found by its "rid" key.
    JSONObject request = Host.answer(bridge, "\"rid\"").getJSONObject("data");
    assertEquals("https://my-laptop.localhost/index.html", request.getString("url"));
    // Header names arrive lower-cased, and of the two headers sent only Accept is passed, so
    // Cookie never reaches the web app.
    JSONObject passed = request.getJSONObject("headers");
    assertEquals("text/html", passed.getString("accept"));
    assertEquals(1, passed.length());
    Host.call(bridge, "StudioTunnel", "respond", new JSONObject().put("rid", request.getString("rid"))
        .put("status", 404).put("reason", "").put("headers", new JSONObject().put("Content-Type", "text/html; charset=UTF-8").put("ETag", "v1"))
        .put("body", Base64.getEncoder().encodeToString("<p>gone</p>".getBytes())));

    WebResourceResponse r = page.get();
    assertEquals(404, r.getStatusCode());
    // An empty reason becomes "Error" for 404, Content-Type is split into a MIME type and an
    // encoding, and Cache-Control: no-store is added to the app's headers.
    assertEquals("Error", r.getReasonPhrase());
    assertEquals("text/html", r.getMimeType());
    assertEquals("UTF-8", r.getEncoding());
    assertEquals("v1", r.getResponseHeaders().get("ETag"));
    assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
    assertEquals("<p>gone</p>", new String(r.getData().readAllBytes()));

    // A not-modified answer can't be handed to the web view: the page fails at once, not in 45 s.
    page = CompletableFuture.supplyAsync(() -> load("GET", "https://my-laptop.localhost/index.html", headers));
    String rid = Host.answer(bridge, "\"rid\"").getJSONObject("data").getString("rid");
    Host.call(bridge, "StudioTunnel", "respond", new JSONObject().put("rid", rid).put("status", 304));
    // The 5 s bound makes the test fail unless the 304 is turned into a 502 promptly.
    assertEquals(502, page.get(5, TimeUnit.SECONDS).getStatusCode());
  }

  @Test
  public void otherRequestsAreRefusedOrLeftToTheBridge() {
    assertEquals(503, load("GET", "https://my-laptop.localhost/", new HashMap<>()).getStatusCode());
    assertEquals(405, load("POST", "https://my-laptop.localhost/", new HashMap<>()).getStatusCode());
    assertEquals("not ours", null, load("GET", "https://localhost.example/", new HashMap<>()));
  }
}
