package dev.bellefen.palmtop;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start under Robolectric (not a test): mvn test -Dtest=Start
 * launches MainActivity as the launcher does and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    MainActivity main = Host.launch(Host.launcher()).get();
    Bridge bridge = main.getBridge();
    // Bridge keeps its plugins in a private map, read here by reflection.
    Field plugins = Bridge.class.getDeclaredField("plugins");
    plugins.setAccessible(true);
    System.out.println(main.getTitle() + " started");
    System.out.println("plugins: " + ((Map<?, ?>) plugins.get(bridge)).keySet());
    String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
    // Asks the local server for the index exactly as the web view would for url + "/".
    WebResourceResponse page = bridge.getLocalServer()
        .shouldInterceptRequest(Host.request("GET", url + "/", new HashMap<>()));
    String html = new String(page.getData().readAllBytes(), "UTF-8");
    // The page as the web view gets it, less the bridge script Capacitor puts in its head.
    System.out.println("page: " + url + " " + html.substring(html.indexOf("<title>")));
  }
}
