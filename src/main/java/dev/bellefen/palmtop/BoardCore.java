package dev.bellefen.palmtop;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Board core, pure JVM with no Android references: opens sealed answers,
 * summarizes them, classifies changes into events, builds the notification
 * text and runs one relay check through an injected {@link Fetcher}.
 */
public final class BoardCore {

  private BoardCore() {}

  /** Default relay base when the entry carries none. */
  public static final String RELAY = "https://relay.example/relay";

  /**
   * Transport seam for the relay GET. {@code body} is the raw JSON text,
   * parsed here. The two-argument overload carries the token for the message
   * feed; by default it ignores the token.
   */
  public interface Fetcher {
    Response get(String url) throws Exception;

    default Response get(String url, String auth) throws Exception {
      return get(url);
    }
  }

  // Decodes standard or URL-safe base64, padding optional; throws on anything
  // outside the alphabet.
  public static byte[] unb64(String s) {
    String t = s.replace('-', '+').replace('_', '/').replace("=", "");
    final String ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    int[] map = new int[128];
    Arrays.fill(map, -1);
    for (int i = 0; i < 64; i++) map[ALPHA.charAt(i)] = i;
    // Three bytes come out of every four characters, e.g. "QUJD" gives 3 and unpadded "QUI" gives
    // 2. Padding was stripped first, so the size is exact for well-formed input and is trimmed
    // below otherwise.
    byte[] out = new byte[t.length() * 3 / 4];
    int o = 0, acc = 0, bits = 0;
    for (int i = 0; i < t.length(); i++) {
      char c = t.charAt(i);
      // The c >= 128 test must come first, because map only covers ASCII and indexing it with a
      // wider char would throw out of bounds.
      if (c >= 128 || map[c] < 0) throw new IllegalArgumentException("base64");
      // acc keeps shifting left and its high bits fall off, which is fine because only the low
      // bits+8 are ever read back.
      acc = (acc << 6) | map[c];
      bits += 6;
      // Fewer than 8 leftover bits at the end are dropped, as base64 requires.
      if (bits >= 8) { bits -= 8; out[o++] = (byte) ((acc >> bits) & 0xff); }
    }
    return o == out.length ? out : Arrays.copyOf(out, o);
  }

  /** Open {@code iv(12) || body+tag} sealed with AES-GCM under the base64 key
   * {@code k}. */
  static String openK(String k, byte[] wire) throws Exception {
    // The first 12 bytes of the wire are the GCM nonce and the rest is ciphertext with its 128-bit
    // tag appended, so a wrong key or altered byte makes doFinal throw rather than return text.
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(unb64(k), "AES"), new GCMParameterSpec(128, wire, 0, 12));
    return new String(c.doFinal(wire, 12, wire.length - 12), StandardCharsets.UTF_8);
  }

  /** The P-256 curve parameters. */
  static ECParameterSpec p256() throws Exception {
    AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
    ap.init(new ECGenParameterSpec("secp256r1"));
    return ap.getParameterSpec(ECParameterSpec.class);
  }

  /** Open a reply sealed to this device's public key: P-256 ECDH of our
   * private with the sender's ephemeral, then AES-GCM over the wire
   * {@code 0x50 || ephPub(65) || iv(12) || body+tag}. {@code sk} holds the
   * private scalar {@code d}. Throws if not that shape or the tag fails. */
  static String openSk(JSONObject sk, byte[] wire) throws Exception {
    // 94 is the shortest valid wire: 1 tag byte, a 65-byte point, a 12-byte nonce and a 16-byte
    // GCM tag, with an empty body.
    if (sk == null || wire.length < 94 || wire[0] != 0x50) throw new Exception("not private");
    ECParameterSpec spec = p256();
    KeyFactory kf = KeyFactory.getInstance("EC");
    PrivateKey priv = kf.generatePrivate(
        new ECPrivateKeySpec(new BigInteger(1, unb64(sk.getString("d"))), spec));
    // The sender's point is read as x from bytes 2..33 and y from bytes 34..65; byte 1 is not
    // read.
    PublicKey ephPub = kf.generatePublic(new ECPublicKeySpec(new ECPoint(
        new BigInteger(1, Arrays.copyOfRange(wire, 2, 34)),
        new BigInteger(1, Arrays.copyOfRange(wire, 34, 66))), spec));
    KeyAgreement ka = KeyAgreement.getInstance("ECDH");
    ka.init(priv);
    ka.doPhase(ephPub, true);
    // The raw 32-byte ECDH secret becomes the AES key directly, so this is AES-256 with no
    // derivation step, and the sender must seal the same way.
    byte[] key = ka.generateSecret();
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, wire, 66, 12));
    // The ciphertext starts at 78, after the nonce at 66..77.
    return new String(c.doFinal(wire, 78, wire.length - 78), StandardCharsets.UTF_8);
  }

  /** Open a board answer: try the private-key open when the entry carries
   * {@code sk}, and fall back to the shared key {@code k}. */
  public static String openAnswer(JSONObject entry, String a) throws Exception {
    byte[] wire = unb64(a);
    JSONObject sk = entry.optJSONObject("sk");
    if (sk != null) {
      // Any failure of the private-key open, whether the wire has the wrong shape or the tag
      // fails, falls through to the shared key. Only an error from openK reaches the caller.
      try { return openSk(sk, wire); } catch (Exception ignore) {}
    }
    return openK(entry.getString("k"), wire);
  }

  // ── classifier: previous summary + current summary → event ───────────────
  //   first sync       → "field" if the watched value is already in the value
  //                      set, else one "new" (n = id count when a list is set)
  //   hash unchanged   → silence
  //   unseen list ids  → "new", n = count
  //   paid advanced    → "paid"
  //   watched field changed to a value in the set → "field"
  //   else             → "change"
  // Summaries carry {h, paid, ids?, f?}.

  static boolean truthy(Object v) {
    if (v == null || v == JSONObject.NULL) return false;
    if (v instanceof Boolean) return (Boolean) v;
    if (v instanceof Number) {
      double d = ((Number) v).doubleValue();
      return d != 0 && !Double.isNaN(d);
    }
    if (v instanceof String) return !((String) v).isEmpty();
    return true;
  }
  /** JS Number()-shaped coercion: null is NaN, JSON null is 0, booleans are
   * 1/0, a blank string is 0, a non-numeric string or other object is NaN. */
  static double num(Object v) {
    if (v == null) return Double.NaN;
    if (v == JSONObject.NULL) return 0;
    if (v instanceof Number) return ((Number) v).doubleValue();
    if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
    if (v instanceof String) {
      String s = ((String) v).trim();
      if (s.isEmpty()) return 0;
      try { return Double.parseDouble(s); } catch (NumberFormatException e) { return Double.NaN; }
    }
    return Double.NaN;
  }
  /** NaN falls to 0, everything else holds. */
  static double jsOr0(double d) {
    return Double.isNaN(d) ? 0 : d;
  }
  /** JS-style String(value): an integral number is rendered without the
   * trailing .0, arrays join with commas. */
  static String jsString(Object v) {
    if (v == null || v == JSONObject.NULL) return "null";
    if (v instanceof Number) {
      double d = ((Number) v).doubleValue();
      // JS switches to exponent notation at 1e21, so integral values below that print as plain
      // digits, e.g. 5.0 becomes "5".
      if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e21) return Long.toString((long) d);
      return Double.toString(d);
    }
    if (v instanceof JSONObject) return "[object Object]";
    if (v instanceof JSONArray) {
      JSONArray a = (JSONArray) v;
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < a.length(); i++) {
        if (i > 0) sb.append(',');
        Object e = a.opt(i);
        if (e != null && e != JSONObject.NULL) sb.append(jsString(e));
      }
      return sb.toString();
    }
    return String.valueOf(v);
  }
  static String slice(String s, int n) {
    return s.length() > n ? s.substring(0, n) : s;
  }
  // Largest paid.at found within a depth cap (1 when a paid method has no
  // time), visiting at most 200 children per node.
  static double paidAt(Object node, int depth) {
    if (!(node instanceof JSONObject) && !(node instanceof JSONArray)) return 0;
    // Depths 0 through 4 are searched, so a paid object nested deeper than that is never seen.
    if (depth > 4) return 0;
    double best = 0;
    if (node instanceof JSONObject) {
      JSONObject o = (JSONObject) node;
      Object paid = o.opt("paid");
      if (paid instanceof JSONObject) {
        JSONObject p = (JSONObject) paid;
        if (truthy(p.opt("method"))) {
          best = num(p.opt("at"));
          // best is boxed as a Number here, so an "at" of 0, NaN or a missing value counts as
          // "paid with no time" and is recorded as 1.
          if (!truthy(best)) best = 1;
        }
      }
      Iterator<String> it = o.keys();
      for (int n = 0; it.hasNext() && n < 200; n++) {
        String k = it.next();
        // The paid subtree was already read above and is not searched again.
        if (k.equals("paid")) continue;
        best = Math.max(best, paidAt(o.opt(k), depth + 1));
      }
    } else {
      JSONArray a = (JSONArray) node;
      for (int i = 0; i < a.length() && i < 200; i++) best = Math.max(best, paidAt(a.opt(i), depth + 1));
    }
    return best;
  }
  static String hash(String text) {
    int h = 0;
    // This is the String.hashCode recurrence with int wraparound, prefixed by the length to
    // separate collisions. For example, "ab" gives "2:3105", since 31*97+98 = 3105.
    for (int i = 0; i < text.length(); i++) h = 31 * h + text.charAt(i);
    return text.length() + ":" + h;
  }

  /** Normalize a decrypted answer into its summary under the spec: hash,
   * paid, the last 60 key-list ids, and the watched field. */
  public static JSONObject summary(JSONObject spec, Object data, String text) throws JSONException {
    JSONObject s = spec == null ? new JSONObject() : spec;
    JSONObject d = new JSONObject();
    d.put("paid", paidAt(data, 0));
    d.put("h", hash(text));
    String list = s.optString("list", "");
    String key = s.optString("key", "");
    String field = s.optString("field", "");
    if (key.isEmpty()) key = "id";
    if (!list.isEmpty() && data instanceof JSONObject && ((JSONObject) data).opt(list) instanceof JSONArray) {
      JSONArray arr = ((JSONObject) data).getJSONArray(list);
      List<String> ids = new ArrayList<>();
      for (int i = 0; i < arr.length(); i++) {
        Object it = arr.opt(i);
        if (!truthy(it) || !(it instanceof JSONObject)) continue;
        Object v = ((JSONObject) it).opt(key);
        if (v == null || v == JSONObject.NULL) continue;
        // Ids are cut to 40 characters, so two ids sharing their first 40 characters count as one.
        String id = slice(jsString(v), 40);
        if (!id.isEmpty()) ids.add(id);
      }
      // Only the last 60 ids are kept. An id that scrolls out of this window and comes back later
      // is counted as new again.
      List<String> tail = ids.subList(Math.max(0, ids.size() - 60), ids.size());
      JSONArray idsArr = new JSONArray();
      for (String id : tail) idsArr.put(id);
      d.put("ids", idsArr);
    }
    if (!field.isEmpty() && data instanceof JSONObject) {
      Object fv = ((JSONObject) data).opt(field);
      if (fv != null && fv != JSONObject.NULL) d.put("f", slice(jsString(fv), 40));
    }
    return d;
  }

  static List<String> ids(JSONObject summary) {
    List<String> out = new ArrayList<>();
    if (summary == null) {
      return out;
    }
    JSONArray arr = summary.optJSONArray("ids");
    if (arr == null) return out;
    for (int i = 0; i < arr.length(); i++) {
      out.add(arr.optString(i));
    }
    return out;
  }

  static JSONObject event(String kind, int n, String field) throws JSONException {
    JSONObject ev = new JSONObject();
    ev.put("kind", kind);
    if (field != null) ev.put("f", field);
    ev.put("n", n);
    return ev;
  }

  /** Classify one answer's refresh into an event, or null for silence.
   * prev is the last-seen summary (null on first sync); cur is the fresh one. */
  public static JSONObject classify(JSONObject spec, JSONObject prev, JSONObject cur) throws JSONException {
    JSONObject s = spec == null ? new JSONObject() : spec;
    JSONObject values = s.optJSONObject("values");
    if (values == null) values = new JSONObject();
    boolean hasList = !s.optString("list", "").isEmpty();
    boolean hasField = !s.optString("field", "").isEmpty();
    String curField = cur.has("f") ? cur.getString("f") : null;

    if (prev == null) {
      // First sync: a watched field already in the value set fires "field",
      // otherwise one "new" event.
      if (!hasField || curField == null || !truthy(values.opt(curField))) {
        // A list spec reports at least 1 here, even when the list is empty.
        return event("new", hasList ? Math.max(1, ids(cur).size()) : 1, null);
      }
      return event("field", 1, curField);
    }
    // An equal hash means the decrypted text is unchanged, so no other test needs to run.
    if (prev.optString("h", "").equals(cur.optString("h", ""))) return null; // unchanged → silence
    int fresh = 0;
    if (hasList) {
      List<String> seen = ids(prev);
      for (String id : ids(cur)) {
        if (!seen.contains(id)) fresh++;
      }
    }
    // The order of these checks sets the event's priority: new ids beat a payment, and a payment
    // beats a field change.
    if (fresh > 0) return event("new", fresh, null);
    if (cur.optDouble("paid", 0) > prev.optDouble("paid", 0)) return event("paid", 1, null);
    String prevField = prev.has("f") ? prev.getString("f") : null;
    // A field change fires only when the new value is marked truthy in values. Changing to an
    // unlisted value, or back to the same value, falls through to "change".
    if (hasField && curField != null && !curField.equals(prevField) && truthy(values.opt(curField))) {
      return event("field", 1, curField);
    }
    return event("change", 1, null);
  }

  // ── events → notification title and line ─────────────────────────────────
  // The highest-ranked event picks the label; the others add a +N tail.

  static int rank(String kind) {
    switch (kind) {
      case "new": return 0;
      case "ask": return 1;
      case "paid": return 2;
      case "field": return 3;
      default: return 4;
    }
  }

  static String askWord(Locale locale) {
    String tag = (locale == null ? "en" : locale.toLanguageTag()).toLowerCase(Locale.ROOT);
    // The Traditional Chinese tags are tested before slicing to two letters, since "zh" alone
    // would pick the Simplified word.
    if (tag.matches("^zh-(hant|tw|hk|mo).*")) return "新問題";
    String lang = slice(tag, 2);
    switch (lang) {
      case "es": return "Nueva pregunta";
      case "pt": return "Nova pergunta";
      case "zh": return "新问题";
      default: return "New question";
    }
  }

  /** Flatten events into one notification title and line, or null when there is
   * nothing to show. Labels and values come from the entry's spec. */
  public static JSONObject text(JSONObject entry, JSONArray events) throws JSONException {
    return text(entry, events, Locale.getDefault());
  }

  public static JSONObject text(JSONObject entry, JSONArray events, Locale locale) throws JSONException {
    if (events == null || events.length() == 0) return null;
    JSONObject s = entry.optJSONObject("spec");
    if (s == null) s = new JSONObject();
    JSONObject labels = s.optJSONObject("labels");
    if (labels == null) labels = new JSONObject();
    JSONObject values = s.optJSONObject("values");
    if (values == null) values = new JSONObject();
    List<JSONObject> byRank = new ArrayList<>();
    for (int i = 0; i < events.length(); i++) byRank.add(events.getJSONObject(i));
    // The sort is stable, so events of equal rank keep their arrival order.
    Collections.sort(byRank, (a, b) -> rank(a.optString("kind")) - rank(b.optString("kind")));
    JSONObject top = byRank.get(0);
    String body = label(top, labels, values, locale);
    // An empty label hides the whole notification, even when there are other events.
    if (body.isEmpty()) return null;
    int total = 0;
    for (JSONObject e : byRank) total += e.optInt("n", 1);
    // The tail counts all events beyond the top one. For example, "new" with n=3 plus "paid" with
    // n=1 gives "... (+1)".
    int more = total - top.optInt("n", 1);
    if (more > 0) body += " (+" + more + ")";
    JSONObject out = new JSONObject();
    String name = entry.optString("name", "");
    out.put("title", name.isEmpty() ? "Board Studio" : name);
    out.put("body", body);
    return out;
  }

  // First non-null, non-empty string, else "".
  static String or(String... xs) {
    for (String x : xs) {
      if (x != null && !x.isEmpty()) return x;
    }
    return "";
  }

  static String label(JSONObject e, JSONObject labels, JSONObject values, Locale locale) {
    String kind = e.optString("kind");
    String change = labels.optString("change", "");
    if (kind.equals("field")) {
      return or(values.optString(e.optString("f"), ""), change);
    }
    if (kind.equals("ask")) return or(labels.optString("ask", ""), askWord(locale));
    int n = e.optInt("n", 1);
    String manyTpl = labels.optString("many", "");
    if (kind.equals("new") && n > 1 && !manyTpl.isEmpty()) {
      // replaceFirst takes a regex, but "%d" and a run of digits have no special characters, so
      // only the first %d is replaced.
      return manyTpl.replaceFirst("%d", Integer.toString(n));
    }
    return or(labels.optString(kind, ""), change);
  }

  static String num(long v) {
    return Long.toString(v);
  }
  /** GET {base}/b/{id}?since={last}&have={rev}; since is 0 on first sync
   * (no known summaries) and have is left out when rev is 0. */
  public static String url(JSONObject entry) {
    // since is reset to 0 whenever known is absent or null, even when a stale last remains in the
    // entry.
    long last = (entry.has("known") && !entry.isNull("known")) ? (long) entry.optDouble("last", 0) : 0L;
    long have = (long) entry.optDouble("rev", 0);
    String base = base(entry);
    return base + "/b/" + entry.optString("id") + "?since=" + num(last) + (have != 0 ? "&have=" + num(have) : "");
  }

  static String base(JSONObject entry) {
    String b = entry.optString("relay", "");
    return b.isEmpty() ? RELAY : b;
  }

  /** Fold one relay reply into the next entry and its events. A 404 means the
   * board is gone. Each answer is opened and summarized by reply id; answers
   * that fail to open or parse, or carry {@code _tv}, are skipped. Known
   * summaries are capped at 3000. With a token and a private key the message
   * feed is also read, counting inbound messages as "ask" events. */
  public static Result check(JSONObject entry, Fetcher fetcher) throws Exception {
    boolean first = !(entry.has("known") && !entry.isNull("known"));
    // This is kept so last does not drop to 0 when the relay reply omits it.
    long known = first ? 0L : (long) entry.optDouble("last", 0);
    Response res = fetcher.get(url(entry));
    if (res.status == 404) return new Result(true, new JSONArray(), entry);
    if (res.status < 200 || res.status >= 300) throw new Exception("relay " + res.status);
    JSONObject body = new JSONObject(res.body);
    // A copy is made through the JSON text, so the caller's entry is left unchanged if anything
    // below throws.
    JSONObject rec = first ? new JSONObject() : new JSONObject(entry.getJSONObject("known").toString());
    JSONArray events = new JSONArray();
    JSONArray answers = body.optJSONArray("answers");
    JSONObject spec = entry.optJSONObject("spec");
    for (int i = 0; answers != null && i < answers.length(); i++) {
      JSONObject ans = answers.optJSONObject(i);
      if (ans == null) continue;
      String opened;
      Object data;
      try {
        opened = openAnswer(entry, ans.getString("a"));
        data = new JSONTokener(opened).nextValue();
      } catch (Exception bad) {
        continue; // an answer that fails to open or parse is skipped
      }
      if (data instanceof JSONObject && truthy(((JSONObject) data).opt("_tv"))) continue;
      String rid = ans.optString("rid");
      JSONObject cur = summary(spec, data, opened);
      // The first sync only records summaries and raises no events. Later syncs treat a rid with
      // no stored summary as a first sync through classify.
      JSONObject hit = first ? null : classify(spec, rec.optJSONObject(rid), cur);
      // The summary is stored even when classify returned silence, so the next comparison is
      // against this reply.
      rec.put(rid, cur);
      if (hit != null) events.put(hit);
    }
    // The oldest keys in iteration order are dropped until 3000 remain.
    if (rec.length() > 3000) {
      List<String> keys = new ArrayList<>();
      Iterator<String> it = rec.keys();
      while (it.hasNext()) keys.add(it.next());
      for (String k : keys.subList(0, keys.size() - 3000)) rec.remove(k);
    }
    Long m = entry.has("mlast") && !entry.isNull("mlast") ? (long) jsOr0(num(entry.opt("mlast"))) : null;
    String auth = entry.optString("t", "");
    if (!auth.isEmpty() && truthy(entry.opt("sk"))) {
      try {
        Response f = fetcher.get(base(entry) + "/b/" + entry.optString("id") + "/m?since=" + num(m == null ? 0 : m), auth);
        if (f.status >= 200 && f.status < 300) {
          JSONObject fb = new JSONObject(f.body);
          JSONArray msgs = fb.optJSONArray("msgs");
          int inbound = 0;
          // Messages are counted only when an mlast was stored before and this is not a first
          // sync, so the initial feed read just sets the cursor.
          if (m != null && !first) {
            for (int i = 0; msgs != null && i < msgs.length(); i++) {
              if (msgs.optJSONObject(i) != null && !truthy(msgs.optJSONObject(i).opt("o"))) inbound += 1;
            }
          }
          if (inbound > 0) events.put(event("ask", inbound, null));
          // The cursor only moves forward. A missing or non-numeric last leaves it where it was.
          m = (long) Math.max(m == null ? 0 : m, jsOr0(num(fb.opt("last"))));
        }
      } catch (Exception ignore) {
        // the message feed is best-effort
      }
    }
    JSONObject next = new JSONObject(entry.toString());
    if (m != null) next.put("mlast", m);
    long last = (long) body.optDouble("last", 0);
    // A reply with last 0 or no last keeps the previous cursor.
    next.put("last", last != 0 ? last : known);
    // When the reply has no rev, the stored rev is removed, so the next URL leaves out have.
    if (body.has("rev") && !body.isNull("rev")) next.put("rev", body.get("rev")); else next.remove("rev");
    next.put("known", rec);
    return new Result(false, events, next);
  }

  /** The outcome of one check. gone means the relay no longer holds the board;
   * events are the classified events; w is the updated entry to store. */
  public static final class Result {
    public final boolean gone;
    public final JSONArray events;
    public final JSONObject w;

    Result(boolean gone, JSONArray events, JSONObject w) {
      this.gone = gone;
      this.events = events;
      this.w = w;
    }
  }

  public static final class Response {
    public final int status;
    public final String body;

    public Response(int status, String body) {
      this.status = status;
      this.body = body;
    }
  }
}
