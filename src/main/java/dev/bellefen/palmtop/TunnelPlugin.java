package dev.bellefen.palmtop;

import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves https://*.localhost requests in the Capacitor WebView: each GET or
 * HEAD is sent to the "request" listeners, and the request thread waits until
 * respond() supplies the answer or the wait runs out.
 *
 * Everything that is not a tunnel request goes to Capacitor's own
 * BridgeWebViewClient handling unchanged.
 */
@CapacitorPlugin(name = "StudioTunnel")
public class TunnelPlugin extends Plugin {

    /** How long a request waits for an answer, in seconds. */
    private static final long WAIT_S = 45;

    /**
     * Static, so rids are unique within the process across plugin instances; the first is "1".
     */
    private static final AtomicLong seq = new AtomicLong();

    /**
     * rid to waiting request. An entry exists only while intercept waits, so a late respond finds
     * nothing.
     */
    private final ConcurrentHashMap<String, Pending> pending = new ConcurrentHashMap<>();

    /** The whole of which requests are ours: only https, only *.localhost. */
    static boolean isTunnel(Uri url) {
        if (null == url || !"https".equals(url.getScheme())) return false;
        String host = url.getHost();
        // "app.localhost" counts; "localhost" does not end with ".localhost", and ".localhost"
        // alone fails the length check.
        return null != host && host.endsWith(".localhost")
            && host.length() > ".localhost".length();
    }

    @Override
    public void load() {
        Bridge bridge = getBridge();
        // Subclassing BridgeWebViewClient keeps Capacitor's handling for everything else.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                    // This runs on a WebView worker thread, which stays blocked for up to WAIT_S
                    // while the answer is awaited.
                    if (isTunnel(req.getUrl())) return intercept(req);
                    return super.shouldInterceptRequest(view, req);
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                    // Tunnel pages load in this WebView.
                    if (isTunnel(req.getUrl())) return false;
                    return super.shouldOverrideUrlLoading(view, req);
                }
            });
    }

    private WebResourceResponse intercept(WebResourceRequest req) {
        String method = req.getMethod() == null ? "GET"
            : req.getMethod().toUpperCase();
        if (! method.equals("GET") && ! method.equals("HEAD"))
            return plain(405, "Method Not Allowed", "only pages and files come this way");
        // With no listener nothing could answer, so this fails at once instead of waiting 45
        // seconds.
        if (! hasListeners("request"))
            return plain(503, "Service Unavailable", "Studio is not ready");
        String rid = Long.toString(seq.incrementAndGet());
        Pending ours = new Pending();
        // Registered before listeners are notified, so even an immediate respond finds it.
        pending.put(rid, ours);
        try {
            JSObject request = new JSObject();
            request.put("rid", rid);
            request.put("url", req.getUrl().toString());
            request.put("method", method);
            request.put("main", req.isForMainFrame());
            JSObject headers = new JSObject();
            for (Map.Entry<String, String> e : req.getRequestHeaders().entrySet()) {
                // Only these three headers are passed on, with lowercased names.
                String name = e.getKey().toLowerCase();
                if (name.equals("accept") || name.equals("range")
                        || name.equals("if-none-match")) headers.put(name, e.getValue());
            }
            request.put("headers", headers);
            notifyListeners("request", request);
            // A zero latch with no res counts as no answer.
            if (ours.done.await(WAIT_S, TimeUnit.SECONDS) && null != ours.res)
                return ours.res;
            return plain(504, "Gateway Timeout", "your computer did not answer in time");
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the WebView thread.
            Thread.currentThread().interrupt();
            return plain(504, "Gateway Timeout", "stopped");
        } finally {
            pending.remove(rid);
        }
    }

    @PluginMethod
    public void respond(PluginCall call) {
        String rid = call.getString("rid", "");
        Pending ours = pending.get(rid);
        if (null == ours) { call.resolve(); return; } // too late: the request already gave up
        int status = call.getInt("status", 200);
        JSObject hd = call.getObject("headers", new JSObject());
        Map<String, String> headers = new HashMap<>();
        String mime = "application/octet-stream";
        Iterator<String> keys = hd.keys();
        while (keys.hasNext()) {
            // Any spelling of content-type becomes the mime type rather than a header.
            String name = keys.next(), value = hd.optString(name, "");
            if (name.equalsIgnoreCase("content-type")) mime = value;
            else headers.put(name.equalsIgnoreCase("cache-control") ? "cache-control" : name, value);
        }
        // The answer's own cache-control wins; otherwise nothing is cached.
        headers.put("Cache-Control", headers.containsKey("cache-control")
            ? headers.remove("cache-control") : "no-store");
        // WebResourceResponse takes the charset separately from the mime type.
        String encoding = null;
        // "text/html; charset=UTF-8" gives mime "text/html" and encoding "UTF-8". Without a
        // charset, encoding stays null.
        int semi = mime.indexOf(';');
        if (semi >= 0) {
            int at = mime.toLowerCase().indexOf("charset=");
            if (at >= 0) encoding = mime.substring(at + 8).trim();
            mime = mime.substring(0, semi).trim();
        }
        byte[] bytes;
        try {
            // The body arrives as base64; text that fails to decode gives an empty body with the
            // status kept.
            bytes = Base64.decode(call.getString("body", ""), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        // WebResourceResponse accepts status only in 100–299 or 400–599, and the reason must not
        // be empty: an empty reason gets the default, and a status it refuses (a 304, say) fails
        // the request at once.
        String reason = call.getString("reason", "");
        if (reason.isEmpty()) reason = status < 400 ? "OK" : "Error";
        try {
            ours.res = new WebResourceResponse(mime, encoding, status, reason,
                headers, new ByteArrayInputStream(bytes));
        } catch (IllegalArgumentException e) {
            ours.res = plain(502, "Bad Gateway", "your computer answered with status " + status);
        }
        // res is written before the count drops, so the waiting thread sees it.
        ours.done.countDown();
        call.resolve();
    }

    private static WebResourceResponse plain(int status, String reason, String body) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        // Android's default charset is UTF-8, matching the declared "utf-8".
        return new WebResourceResponse("text/plain", "utf-8", status, reason,
            headers, new ByteArrayInputStream(body.getBytes()));
    }

    private static final class Pending {
        /**
         * One-shot: respond counts it down at most once per rid.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile WebResourceResponse res;
    }
}
