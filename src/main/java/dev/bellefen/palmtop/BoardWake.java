package dev.bellefen.palmtop;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One push wake over the watch list, pure JVM like {@link BoardCore}: checks each board
 * through the relay while the deadline allows and gathers what to store and to post. */
final class BoardWake {

  private BoardWake() {}

  /** A notification for one board that moved; app is the target a tap opens. */
  static final class Note {
    final String id, title, body, app;

    Note(String id, String title, String body, String app) {
      this.id = id;
      this.title = title;
      this.body = body;
      this.app = app;
    }
  }

  /** all: each board's next entry (for NotifyStore.merge); notes: what to post; generic: a
   * board could not be checked in this wake. */
  static final class Outcome {
    final JSONObject all = new JSONObject();
    final List<Note> notes = new ArrayList<>();
    boolean generic;
  }

  /**
   * Checks each board in key order and never throws. A board that is past the deadline or fails
   * its check keeps its old entry in all and sets generic. Only boards that were checked can add a
   * note.
   */
  static Outcome run(JSONObject boards, BoardCore.Fetcher fetcher, long deadline) {
    Outcome out = new Outcome();
    for (Iterator<String> it = boards.keys(); it.hasNext();) {
      String id = it.next();
      JSONObject entry = boards.optJSONObject(id);
      // A value that is not an object is skipped, so it is left out of all, just like a gone
      // board.
      if (entry == null) continue;
      try {
        // Thrown so that running out of time takes the same path as a failed check: the entry is
        // kept unchanged and generic is set.
        if (System.currentTimeMillis() >= deadline) throw new Exception("out of time");
        BoardCore.Result r = BoardCore.check(entry, fetcher);
        // Left out, so that the merge drops a board the relay no longer holds.
        if (r.gone) continue;
        out.all.put(id, r.w);
        JSONObject text = BoardCore.text(r.w, r.events);
        // text is null when no event has a label, so a board can move and be stored without
        // posting anything.
        if (text != null) {
          out.notes.add(new Note(id, text.getString("title"), text.getString("body"),
              entry.optString("app")));
        }
      } catch (Exception e) {
        // Kept unchanged, and told of in the one content-free notification.
        out.generic = true;
        try { out.all.put(id, entry); } catch (JSONException ignored) {}
      }
    }
    return out;
  }

  /** The watched boards' id, app and name (never keys or token); only app's when one is given. */
  static JSONArray list(JSONObject boards, String app) {
    JSONArray out = new JSONArray();
    for (Iterator<String> it = boards.keys(); it.hasNext();) {
      JSONObject e = boards.optJSONObject(it.next());
      if (e == null || (app != null && !app.isEmpty() && !app.equals(e.optString("app")))) continue;
      JSONObject item = new JSONObject();
      try {
        item.put("id", e.optString("id")).put("app", e.optString("app"))
            .put("name", e.optString("name"));
      } catch (JSONException ignored) {}
      out.put(item);
    }
    return out;
  }

  /** Title and body of the content-free notification. */
  static String[] generic(Locale loc) {
    return pick(loc,
        new String[] {"Studio has news", "Open Studio to see what changed."},
        new String[] {"Studio 有新動態", "開啟 Studio 查看變更。"},
        new String[] {"Studio 有新动态", "打开 Studio 查看变更。"},
        new String[] {"Hay novedades en Studio", "Abre Studio para ver qué cambió."},
        new String[] {"Há novidades no Studio", "Abra o Studio para ver o que mudou."});
  }

  /** Name and description of the boards' notification channel. */
  static String[] channel(Locale loc) {
    return pick(loc,
        new String[] {"Board updates", "New answers and changes on the boards you watch."},
        new String[] {"看板更新", "你關注的看板有新回覆和變更。"},
        new String[] {"看板更新", "你关注的看板有新回复和变更。"},
        new String[] {"Novedades de tableros", "Respuestas nuevas y cambios en los tableros que sigues."},
        new String[] {"Novidades dos quadros", "Novas respostas e mudanças nos quadros que você acompanha."});
  }

  /** The copy for the locale, chosen as StudioMessagingService.connectorText chooses: zh
   * (Traditional for Hant/TW/HK/MO, otherwise Simplified), es, pt, else English. */
  private static String[] pick(Locale loc, String[] en, String[] hant, String[] hans,
      String[] es, String[] pt) {
    // A null locale always falls back to English.
    String lang = loc == null ? "en" : loc.getLanguage();
    String country = loc == null ? "" : loc.getCountry();
    String script = loc == null ? "" : loc.getScript();
    // The script is checked before the country, so zh-Hant-CN still gets Traditional. A locale
    // with no script gives "".
    if (lang.equals("zh")) {
      return script.equals("Hant") || country.equals("TW") || country.equals("HK")
          || country.equals("MO") ? hant : hans;
    }
    return lang.equals("es") ? es : lang.equals("pt") ? pt : en;
  }
}
