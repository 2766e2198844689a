package dev.bellefen.palmtop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/** Data-only FCM messages land here even when the app is not running. A wake
 * polls the watched boards through {@link BoardWake} within a time budget and
 * posts notifications for what changed.
 */
public class StudioMessagingService extends FirebaseMessagingService {

  static final String CHANNEL = "studio_boards";
  /** Intent extra carrying the app to open after a notification tap. */
  static final String EXTRA_OPEN = "studioOpen";
  /** Time budget for one wake's poll. */
  static final long BUDGET_MS = 8000;

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // A connector message needs no watch list, so it is handled before the boards are read.
    if ("connector".equals(message.getData().get("palmtop"))) {
      connector(getApplicationContext());
      return;
    }
    if (!"1".equals(message.getData().get("palmtop"))) return; // not ours
    Context app = getApplicationContext();
    JSONObject boards = NotifyStore.boards(app);
    // Nothing is watched, so there is no poll and no notification.
    if (boards.length() == 0) return;
    long deadline = System.currentTimeMillis() + BUDGET_MS;
    // The fetcher gets 1500 ms beyond the poll deadline so a request started near the end can
    // still finish.
    BoardWake.Outcome r = BoardWake.run(boards, NotifyStore.http(deadline + 1500), deadline);
    // Cursors are saved before posting, so a failed post does not cause the same change to notify
    // again on the next wake.
    NotifyStore.merge(app, boards, r.all);
    channel(app);
    // The poll's cursors are already saved; posting can throw without the
    // notification permission, so check first and catch the rest.
    NotificationManagerCompat mgr = NotificationManagerCompat.from(app);
    if (!mgr.areNotificationsEnabled()) return;
    try {
      for (BoardWake.Note n : r.notes) {
        // One notification per board that moved.
        mgr.notify("board:" + n.id, 1, build(app, n.title, n.body, n.app, n.id.hashCode()));
      }
      // At most one content-free notification per wake.
      if (r.generic) {
        String[] copy = BoardWake.generic(Locale.getDefault());
        // The fixed tag means repeated content-free notifications replace each other.
        mgr.notify("studio", 1, build(app, copy[0], copy[1], null, 0));
      }
    } catch (SecurityException ignored) {}
  }

  /** Posts the content-free notification that an AI app is asking Studio;
   * a tap opens the assistant. */
  static void connector(Context app) {
    channel(app);
    NotificationManagerCompat mgr = NotificationManagerCompat.from(app);
    if (!mgr.areNotificationsEnabled()) return;
    String[] copy = connectorText(Locale.getDefault());
    try {
      // A fixed tag, so repeated connector messages show a single notification.
      mgr.notify("studio-connector", 1,
          build(app, copy[0], copy[1], "assistant", "studio-connector".hashCode()));
    } catch (SecurityException ignored) {}
  }

  /** Localised connector notification text: en, zh (Traditional for
   * Hant/TW/HK/MO, otherwise Simplified), es and pt. */
  static String[] connectorText(Locale loc) {
    String lang = loc == null ? "en" : loc.getLanguage();
    String country = loc == null ? "" : loc.getCountry();
    String script = loc == null ? "" : loc.getScript();
    // Only language, script and country decide; any other language falls back to English.
    if (lang.equals("zh")) {
      boolean hant = script.equals("Hant") || country.equals("TW")
          || country.equals("HK") || country.equals("MO");
      return hant
          ? new String[] {"你的 AI 應用在找 Studio", "開啟 Studio 來回應。"}
          : new String[] {"你的 AI 应用在找 Studio", "打开 Studio 来回应。"};
    }
    if (lang.equals("es")) {
      return new String[] {"Tu app de IA le pide algo a Studio", "Abre Studio para responder."};
    }
    if (lang.equals("pt")) {
      return new String[] {"Seu app de IA está chamando o Studio", "Abra o Studio para responder."};
    }
    return new String[] {"Your AI app is asking Studio", "Open Studio to answer."};
  }

  @Override
  public void onNewToken(String token) {
    // Re-register every watched board with the new token; nothing to do
    // before a token was first stored.
    Context app = getApplicationContext();
    String current = NotifyStore.token(app);
    // Before a token was stored push is off, and an unchanged token needs no re-registration.
    if (current.isEmpty() || current.equals(token)) return;
    NotifyStore.setToken(app, token);
    JSONObject boards = NotifyStore.boards(app);
    for (Iterator<String> it = boards.keys(); it.hasNext();) {
      JSONObject e = boards.optJSONObject(it.next());
      if (e == null) continue;
      try {
        // Each entry uses its own relay and board token; a failure on one board does not stop the
        // rest.
        NotifyStore.relay(e.optString("relay", "https://studio-relay.example/relay"), "PUT",
            e.getString("id"), e.getString("t"),
            new JSONObject().put("kind", "fcm").put("token", token));
      } catch (Exception ignored) {}
    }
  }

  static void channel(Context app) {
    // Channels exist only on API 26 and later; recreating an existing one updates its name and
    // description.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    if (nm == null) return;
    // Channel name and description come from BoardWake.
    String[] copy = BoardWake.channel(Locale.getDefault());
    NotificationChannel ch = new NotificationChannel(CHANNEL, copy[0],
        NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription(copy[1]);
    nm.createNotificationChannel(ch);
  }

  static Notification build(Context app, String title, String body, String target, int requestCode) {
    // The tap reopens the activity with the target app as an intent extra,
    // which also works when the app starts cold.
    Intent i = new Intent(app, MainActivity.class);
    // SINGLE_TOP routes a tap to onNewIntent when the activity is already on top instead of
    // stacking another.
    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // null for the content-free notification: reopen the app, route nowhere.
    if (target != null && !target.isEmpty()) i.putExtra(EXTRA_OPEN, target);
    // The request code must differ per target, or FLAG_UPDATE_CURRENT would rewrite one shared
    // PendingIntent's extra.
    PendingIntent tap = PendingIntent.getActivity(app, requestCode, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(app, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_palmtop)
        .setColor(0xFF0A7C6C)
        .setContentTitle(title)
        .setContentText(body)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setContentIntent(tap)
        .build();
  }
}
