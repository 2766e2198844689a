package dev.bellefen.palmtop;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

/** Watch list and push token kept in SharedPreferences, so a background wake
 * can read them without the webview. */
final class NotifyStore {
  static final String PREFS = "StudioPush";
  static final Object LOCK = new Object();
  /** An entry's cursors and posting state: what a poll moves and a re-watch keeps. */
  static final String[] CURSORS = {"known", "last", "rev", "mlast", "note"};

  private NotifyStore() {}

  private static SharedPreferences prefs(Context c) {
    return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * A missing or corrupt stored value reads as an empty watch list rather than throwing.
   */
  static JSONObject boards(Context c) {
    synchronized (LOCK) {
      try { return new JSONObject(prefs(c).getString("boards", "{}")); }
      catch (Exception e) { return new JSONObject(); }
    }
  }

  static void saveBoards(Context c, JSONObject boards) {
    // commit is synchronous, so a background wake reading right after sees the new list.
    synchronized (LOCK) { prefs(c).edit().putString("boards", boards.toString()).commit(); }
  }

  /** Merge a poll's results in under the lock: watchings added (or re-adopted)
   * mid-tick survive, and entries dropped mid-tick stay dropped — a plain
   * read-modify-write would have resurrected both. */
  static void merge(Context c, JSONObject ids, JSONObject updates) {
    synchronized (LOCK) {
      // The lock is reentrant, so the nested boards and saveBoards calls do not deadlock.
      JSONObject boards = boards(c);
      try {
        for (Iterator<String> it = ids.keys(); it.hasNext();) {
          String id = it.next();
          // Only ids that were polled are touched; boards added during the poll are left exactly
          // as stored.
          if (!boards.has(id)) continue; // unwatched mid-tick: stay dropped
          JSONObject u = updates.optJSONObject(id);
          if (u == null) { boards.remove(id); continue; } // dropped mid-tick
          JSONObject cur = boards.getJSONObject(id);
          // A key the update omits is removed rather than left stale.
          for (String k : CURSORS) {
            if (u.has(k)) cur.put(k, u.get(k)); else cur.remove(k);
          }
        }
      } catch (Exception ignored) {}
      saveBoards(c, boards);
    }
  }

  static String token(Context c) { return prefs(c).getString("token", ""); }

  static void setToken(Context c, String t) {
    // apply writes asynchronously, unlike saveBoards; null is stored as the empty string, which
    // callers read as no token.
    prefs(c).edit().putString("token", t == null ? "" : t).apply();
  }

  /** Relay fetcher whose connect/read timeouts follow the time left until a
   * shared deadline; only the relay host is allowed. */
  static BoardCore.Fetcher http(final long deadline) {
    return new BoardCore.Fetcher() {
      @Override public BoardCore.Response get(String url) throws Exception {
        return get(url, null);
      }
      @Override public BoardCore.Response get(String url, String token) throws Exception {
        return NotifyStore.httpGet(url, token, deadline);
      }
    };
  }

  static BoardCore.Response httpGet(String url, String token, long deadline) throws Exception {
    if (!url.startsWith("https://studio-relay.example/")) throw new Exception("not the relay");
    // The timeout is the time left, clamped to 1500–8000 ms; e.g. 3200 ms left gives 3200, a
    // passed deadline still gives 1500.
    int ms = (int) Math.max(1500, Math.min(8000, deadline - System.currentTimeMillis()));
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(ms); c.setReadTimeout(ms); c.setUseCaches(false);
    if (token != null) {
      c.setRequestProperty("authorization", "Bearer " + token);
    }
    try {
      int status = c.getResponseCode();
      // Error bodies are read too, so callers see the relay's message along with the status.
      InputStream s = status >= 400 ? c.getErrorStream() : c.getInputStream();
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      if (s != null) {
        byte[] b = new byte[16384];
        long total = 0; int r;
        while ((r = s.read(b)) > 0) {
          total += r;
          // The chunk that crosses 4,000,000 bytes is dropped, so the body is truncated, not
          // rejected.
          if (total > 4_000_000) break; // cap the body size
          buf.write(b, 0, r);
        }
        s.close();
      }
      return new BoardCore.Response(status, buf.toString("UTF-8"));
    } finally { c.disconnect(); }
  }

  /** Sends body to the relay's native endpoint for a board with the given
   * method and its own fixed timeouts; returns the HTTP status, or 0 on any
   * failure. */
  static int relay(String base, String verb, String id, String token, JSONObject body) {
    try {
      // Only the relay host is contacted; anything else reports 0 like a network failure.
      if (!base.startsWith("https://studio-relay.example/")) return 0;
      HttpURLConnection c = (HttpURLConnection) new URL(base + "/b/" + id + "/native").openConnection();
      c.setRequestMethod(verb);
      c.setConnectTimeout(8000); c.setReadTimeout(8000);
      c.setDoOutput(true);
      c.setRequestProperty("authorization", "Bearer " + token);
      c.setRequestProperty("content-type", "application/json");
      try (OutputStream os = c.getOutputStream()) {
        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      int status = c.getResponseCode();
      // The connection is not disconnected when an exception skips this line.
      c.disconnect();
      return status;
    } catch (Exception e) { return 0; }
  }
}
