/*
 * Exposes push setup to the web layer as a Capacitor plugin: it reports status, gets an FCM token
 * once notifications are allowed, keeps the watch list in NotifyStore, and turns notification taps
 * into "open" events. The static instance and pendingOpen let MainActivity.handleOpen hand over a
 * tap before this plugin has loaded, and load() then flushes it. watch seeds new boards on a
 * background thread, then writes them into the stored list under NotifyStore.LOCK so cursors saved
 * by a background wake in the meantime are kept. unwatch removes entries and drops the token once
 * the list is empty.
 */
package dev.bellefen.palmtop;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "StudioPush",
  permissions = {@Permission(strings = {Manifest.permission.POST_NOTIFICATIONS},
                             alias = "notifications")})
public class StudioPushPlugin extends Plugin {

  static final int VERSION = 1;

  // Set in load and read by deliverOpen from other code paths; only one pending tap is held, so a
  // second tap before load replaces the first.
  private static StudioPushPlugin instance;
  /** A tap can land before the bridge (and its listener) exists — cold start. */
  private static String pendingOpen;

  @Override
  public void load() {
    instance = this;
    if (pendingOpen != null) {
      String id = pendingOpen;
      pendingOpen = null;
      fireOpen(id);
    }
  }

  // Called from MainActivity.handleOpen with an id that has already passed its pattern check.
  static void deliverOpen(String id) {
    if (id == null || id.isEmpty()) return;
    StudioPushPlugin p = instance;
    if (p == null) pendingOpen = id; else p.fireOpen(id);
  }

  private void fireOpen(String id) {
    JSObject data = new JSObject();
    data.put("app", id);
    // The final true asks Capacitor to retain the event until a listener is added, which covers a
    // page that subscribes late.
    notifyListeners("open", data, true);
  }

  /** True when a Firebase app is initialised. A build without Firebase config
   * has none, and any throw here counts as not configured. */
  static boolean configured(Context c) {
    try {
      return !FirebaseApp.getApps(c).isEmpty();
    } catch (Throwable t) {
      return false;
    }
  }

  // Below API 33 there is no runtime permission, so the app-level switch decides and "prompt"
  // never comes back.
  private String permission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
          ? "granted" : "denied";
    }
    // Any state other than GRANTED or DENIED, such as PROMPT_WITH_RATIONALE, is reported as
    // "prompt".
    PermissionState s = getPermissionState("notifications");
    return s == PermissionState.GRANTED ? "granted"
        : s == PermissionState.DENIED ? "denied" : "prompt";
  }

  @PluginMethod
  public void info(PluginCall call) {
    JSObject r = new JSObject();
    r.put("v", VERSION);
    r.put("platform", "android");
    r.put("kind", "fcm");
    r.put("configured", configured(getContext()));
    r.put("permission", permission());
    call.resolve(r);
  }

  @PluginMethod
  public void enable(PluginCall call) {
    if (!configured(getContext())) {
      call.reject("this build has no push service set up", "setup");
      return;
    }
    // On API 33+ posting notifications needs the runtime permission; ask first.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && getPermissionState("notifications") != PermissionState.GRANTED) {
      // Capacitor saves the call and passes it to permissionAnswered once the user answers.
      requestPermissionForAlias("notifications", call, "permissionAnswered");
      return;
    }
    // This also catches a user who granted the permission but later turned Studio's notifications
    // off in settings.
    if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
      call.reject("notifications are off for Studio", "denied");
      return;
    }
    token(call);
  }

  @PermissionCallback
  private void permissionAnswered(PluginCall call) {
    if (getPermissionState("notifications") != PermissionState.GRANTED) {
      call.reject("notifications are off for Studio", "denied");
    } else {
      token(call);
    }
  }

  private void token(PluginCall call) {
    try {
      FirebaseMessaging fm = FirebaseMessaging.getInstance();
      // Turns auto-init back on, since unwatch switches it off when the last board goes.
      fm.setAutoInitEnabled(true);
      fm.getToken().addOnCompleteListener(task -> {
        if (!task.isSuccessful() || task.getResult() == null) {
          call.reject("could not reach the push service", "network");
          return;
        }
        String t = task.getResult();
        // The stored token is what onNewToken compares against; while it is empty, token changes
        // are ignored.
        NotifyStore.setToken(getContext(), t);
        JSObject r = new JSObject();
        r.put("kind", "fcm");
        r.put("token", t);
        // No push environment on Android.
        r.put("env", "");
        call.resolve(r);
      });
    } catch (Throwable t) {
      // Firebase can throw synchronously when no app is initialised.
      call.reject("this build has no push service set up", "setup");
    }
  }

  @PluginMethod
  public void watch(PluginCall call) {
    String relay = call.getString("relay", "https://studio-relay.example/relay");
    JSArray incoming = call.getArray("boards", new JSArray());
    // This is the same prefix that NotifyStore.httpGet and relay require, so a bad relay is
    // rejected before any thread starts.
    if (!relay.startsWith("https://studio-relay.example/")) {
      call.reject("not the relay");
      return;
    }
    // Seeding new boards does network reads, so keep it off the bridge thread.
    new Thread(() -> {
      // An unlocked snapshot, used only to find existing cursors; the real write happens under the
      // lock below.
      JSONObject boards = NotifyStore.boards(getContext());
      JSONArray ids = new JSONArray();
      // One 20 s deadline is shared by every seed check; NotifyStore.http clamps each request to
      // 1.5–8 s of what is left, so a late board still gets at least 1.5 s.
      long deadline = System.currentTimeMillis() + 20_000;
      // At most 50 boards per call; invalid ones are skipped silently and left out of the returned
      // ids.
      for (int i = 0; i < incoming.length() && i < 50; i++) {
        try {
          JSONObject src = incoming.getJSONObject(i);
          String id = src.optString("id");
          // The id must be 20 lowercase hex characters, k must be non-empty, and t must be 32–64
          // URL-safe characters.
          if (!id.matches("^[0-9a-f]{20}$") || src.optString("k").isEmpty()
              || !src.optString("t").matches("^[A-Za-z0-9_-]{32,64}$")) continue;
          JSONObject cur = boards.optJSONObject(id);
          JSONObject entry = new JSONObject();
          entry.put("id", id);
          entry.put("app", src.optString("app"));
          entry.put("name", src.optString("name"));
          entry.put("relay", relay);
          entry.put("k", src.optString("k"));
          entry.put("t", src.optString("t"));
          entry.put("sk", src.optJSONObject("sk") == null
              ? JSONObject.NULL : src.optJSONObject("sk"));
          // The action spec is copied as given.
          entry.put("spec", src.optJSONObject("spec") == null
              ? new JSONObject() : src.optJSONObject("spec"));
          entry.put("at", System.currentTimeMillis());
          if (cur != null && cur.has("known") && !cur.isNull("known")) {
            // Already baselined: cursors and posting state survive a re-watch.
            copyCursors(cur, entry);
          } else {
            // No baseline: seed it with one check, without posting.
            entry.put("known", JSONObject.NULL);
            entry.put("last", 0);
            try {
              // If the check throws, the entry keeps known null, so a later watch tries to seed it
              // again.
              entry = BoardCore.check(entry, NotifyStore.http(deadline)).w;
            } catch (Exception ignored) {}
          }
          boards.put(id, entry);
          ids.put(id);
        } catch (Exception ignored) {}
      }
      // This call's boards go into the list as it is now, under the store's lock, so boards
      // unwatched and cursors moved by a wake meanwhile are kept.
      synchronized (NotifyStore.LOCK) {
        // Re-read inside the lock; entries this call did not touch are saved back unchanged.
        JSONObject now = NotifyStore.boards(getContext());
        for (int i = 0; i < ids.length(); i++) {
          try {
            String id = ids.getString(i);
            JSONObject entry = boards.getJSONObject(id), cur = now.optJSONObject(id);
            // A wake may have baselined or moved cursors since the snapshot; its values win over
            // this call's.
            if (cur != null && cur.has("known") && !cur.isNull("known")) copyCursors(cur, entry);
            now.put(id, entry);
          } catch (Exception ignored) {}
        }
        NotifyStore.saveBoards(getContext(), now);
      }
      JSObject r = new JSObject();
      r.put("boards", ids);
      call.resolve(r);
    }).start();
  }

  // Only keys present in from are copied; a key from lacks leaves the value already in to.
  private static void copyCursors(JSONObject from, JSONObject to) throws JSONException {
    for (String k : NotifyStore.CURSORS) {
      if (from.has(k)) to.put(k, from.get(k));
    }
  }

  @PluginMethod
  public void unwatch(PluginCall call) {
    JSArray ids = call.getArray("ids", new JSArray());
    JSONObject boards;
    // Under the store's lock, so that a wake's save cannot fall between this read and write.
    synchronized (NotifyStore.LOCK) {
      boards = NotifyStore.boards(getContext());
      // Ids that are not in the list are simply ignored.
      for (int i = 0; i < ids.length(); i++) boards.remove(ids.optString(i));
      NotifyStore.saveBoards(getContext(), boards);
    }
    // With nothing left to watch, FCM is shut off and the stored token is cleared, so onNewToken
    // stops re-registering until enable stores a token again.
    if (boards.length() == 0) {
      try {
        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        fm.setAutoInitEnabled(false);
        fm.deleteToken();
      } catch (Throwable ignored) {}
      NotifyStore.setToken(getContext(), "");
    }
    JSObject r = new JSObject();
    r.put("boards", BoardWake.list(boards, null));
    call.resolve(r);
  }

  @PluginMethod
  public void watching(PluginCall call) {
    JSObject r = new JSObject();
    r.put("boards", BoardWake.list(
        NotifyStore.boards(getContext()), call.getString("app", "")));
    // Empty when no token was stored or after the last board was unwatched.
    r.put("token", NotifyStore.token(getContext()));
    call.resolve(r);
  }
}
