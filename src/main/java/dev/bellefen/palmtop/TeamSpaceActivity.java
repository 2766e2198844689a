package dev.bellefen.palmtop;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Shows the team space web page full-screen in a WebView, with popups,
 * file picking and camera access handled natively.
 */
public class TeamSpaceActivity extends AppCompatActivity {

    static final String SPACE = "https://space.example/";

    /**
     * Request codes; onActivityResult and onRequestPermissionsResult match on them to route each
     * result to picking or asking.
     */
    private static final int PICK = 41, CAMERA = 42;

    /** Hosts the page may navigate within; everything else opens outside. */
    static final Set<String> HOSTS = new HashSet<>(Arrays.asList(
        "space.example", "meet.example"));

    private FrameLayout root;
    private WebView web, popup;
    /** null, or "localhost" when a debug build was started with a local dev
     *  page; then plain http to that host counts as inside too. */
    private String devOrigin = null;
    /**
     * The file input waiting for the system picker. A file input still open is answered with null
     * before a new one takes its place.
     */
    private ValueCallback<Uri[]> picking;
    /**
     * The camera request waiting for the user's decision. It is cleared once answered, and a later
     * request replaces it.
     */
    private PermissionRequest asking;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        web = new WebView(this);
        web.setBackgroundColor(Color.WHITE);
        root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, win) -> {
            Insets bars = win.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
            Insets kbd = win.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom takes whichever is taller, the bars or the keyboard.
            view.setPadding(bars.left, bars.top, bars.right,
                Math.max(bars.bottom, kbd.bottom));
            // Consuming the insets here keeps them from reaching the WebView, so the padding on
            // root is applied only once.
            return WindowInsetsCompat.CONSUMED;
        });
        // Debuggable builds allow remote inspection of the page.
        boolean dev = 0 != (getApplicationInfo().flags
            & ApplicationInfo.FLAG_DEBUGGABLE);
        if (dev) WebView.setWebContentsDebuggingEnabled(true);
        setup(web);

        // Downloads are handed to whatever app handles the link.
        web.setDownloadListener((url, ua, cd, mime, len) ->
            outside(Uri.parse(url)));

        getOnBackPressedDispatcher().addCallback(this,
            new OnBackPressedCallback(true) {
                @Override public void handleOnBackPressed() {
                    if (popup != null)       // popup first, then the page
                        if (popup.canGoBack()) popup.goBack();
                        else                   closePopup();
                    else if (web.canGoBack()) web.goBack();
                    else                      finish();
                }
            });

        // Release builds always open SPACE. A debug build may be given a local
        // dev page instead; anything not on localhost falls back to SPACE.
        String page = dev ? getIntent().getStringExtra("dev") : null;
        if (page != null && page.matches("http://localhost:\\d{2,5}/.*"))
            devOrigin = "localhost";
        else
            page = SPACE;
        String lang = getIntent().getStringExtra("lang");
        if (lang != null && !"en".equals(lang))
            page += (page.contains("?") ? "&" : "?") + "lang=" + Uri.encode(lang);
        // After recreation the saved history is restored instead of loading page. devOrigin is set
        // again above, so a restored dev page still counts as inside.
        if (bundle != null) web.restoreState(bundle);
        else web.loadUrl(page);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setup(WebView view) {
        WebSettings set = view.getSettings();
        set.setJavaScriptEnabled(true);
        set.setDomStorageEnabled(true);
        set.setDatabaseEnabled(true);
        set.setAllowFileAccess(false);
        set.setAllowContentAccess(false);
        set.setMixedContentMode(
            WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        set.setSupportMultipleWindows(true); // window.open opens a popup
        // With both set, window.open reaches onCreateWindow even without a user gesture.
        set.setJavaScriptCanOpenWindowsAutomatically(true);

        view.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest req) {
                // Returning false lets this WebView load the address; true cancels it. Popups
                // share this client, so they follow the same rule.
                if (inside(req.getUrl())) return false;    // stay
                else                      { outside(req.getUrl()); return true; }
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            /** A popup is another WebView laid over the page. */
            @Override public boolean onCreateWindow(WebView wv, boolean dialog,
                    boolean gesture, Message msg) {
                closePopup(); // only one popup at a time
                popup = new WebView(TeamSpaceActivity.this);
                popup.setBackgroundColor(Color.WHITE);
                // The popup gets the same settings and clients, so its links and camera requests
                // are judged the same way.
                setup(popup);
                root.addView(popup, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                ((WebView.WebViewTransport) msg.obj).setWebView(popup);
                msg.sendToTarget();
                return true;
            }

            @Override public void onCloseWindow(WebView wv) {
                // Only the current popup closes; window.close from the main page is ignored.
                if (wv == popup) closePopup();
            }

            // File inputs go to the system picker, and the result back to the page.
            @Override public boolean onShowFileChooser(WebView wv,
                    ValueCallback<Uri[]> cb, FileChooserParams params) {
                if (picking != null) picking.onReceiveValue(null);
                picking = cb;
                try {
                    startActivityForResult(params.createIntent(), PICK);
                    return true;
                } catch (ActivityNotFoundException e) {
                    picking = null; // no picker available
                    return false;
                }
            }

            // Only the camera, and only for the page's own hosts; anything
            // else is denied.
            @Override public void onPermissionRequest(PermissionRequest req) {
                // Exactly one resource, and only video capture. A request for audio and video
                // together is denied.
                if (1 != req.getResources().length
                        || !PermissionRequest.RESOURCE_VIDEO_CAPTURE
                               .equals(req.getResources()[0])
                        || !inside(req.getOrigin())) {
                    req.deny();
                } else if (checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    req.grant(req.getResources());
                } else {
                    asking = req; // answered once the user has decided
                    requestPermissions(new String[]{ Manifest.permission.CAMERA }, CAMERA);
                }
            }
        });
    }

    private void closePopup() {
        // Does nothing without a popup, so callers need not check.
        if (popup == null) return;
        root.removeView(popup);
        popup.destroy();
        // Cleared so that back handling and onCloseWindow no longer see a popup.
        popup = null;
    }

    /** HOSTS over https on the default port, plus the local dev host over
     *  http when one was set. */
    private boolean inside(Uri url) {
        if (null == url) return false;
        // The local dev page: plain http, any port.
        if (null != devOrigin && "http".equals(url.getScheme())
                && devOrigin.equals(url.getHost()))
            return true;
        if (!"https".equals(url.getScheme())) return false;
        if (null == url.getHost() || !HOSTS.contains(url.getHost())) return false;
        return -1 == url.getPort();
    }

    /** Opens web, mail, phone and SMS links in other apps; other schemes are
     *  dropped. */
    private void outside(Uri url) {
        if (null == url) return;
        String scheme = url.getScheme();
        // Any other scheme is silently dropped.
        if ("https".equals(scheme) || "http".equals(scheme)
                || "mailto".equals(scheme) || "tel".equals(scheme)
                || "sms".equals(scheme))
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, url));
            } catch (ActivityNotFoundException e) {
                // no app for it: ignore
            }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Other request codes, or a result with no chooser waiting, go only to super.
        if (PICK != code || null == picking) return;
        // parseResult gives null for a cancelled pick, and the page reads that as no file chosen.
        picking.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
        picking = null;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] what, int[] grant) {
        super.onRequestPermissionsResult(code, what, grant);
        if (CAMERA != code || null == asking) return;
        // An empty grant array comes from an interrupted dialog and is treated as a denial.
        if (grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED)
            asking.grant(asking.getResources());
        else
            asking.deny();
        asking = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the main page's history is saved; a popup is not restored.
        web.saveState(bundle);
    }

    @Override
    protected void onDestroy() {
        closePopup();
        if (null != web) {
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
