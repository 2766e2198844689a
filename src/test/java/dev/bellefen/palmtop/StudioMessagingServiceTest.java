package dev.bellefen.palmtop;

import static dev.bellefen.palmtop.StudioPushTest.A;
import static dev.bellefen.palmtop.StudioPushTest.B;
import static dev.bellefen.palmtop.StudioPushTest.T;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class StudioMessagingServiceTest {
  /**
   * A third 20-character id; here it points at a relay that nothing serves.
   */
  static final String C = "cccccccccccccccccccc";

  private final Application app = RuntimeEnvironment.getApplication();
  private final StudioMessagingService service = Robolectric.setupService(StudioMessagingService.class);
  private final ShadowNotificationManager posted = shadowOf(app.getSystemService(NotificationManager.class));

  private static RemoteMessage push(String palmtop) {
    return new RemoteMessage(Collections.singletonMap("palmtop", palmtop));
  }

  /** A stored entry, baselined at relay cursor 1 (answer r0 seen), message cursor 0. */
  private static JSONObject watched(String id, String app, String relay) throws Exception {
    JSONObject e = StudioPushTest.board(id, app).put("relay", relay).put("last", 1).put("mlast", 0)
        .put("sk", new JSONObject().put("d", "AQ"));
    // The summary matches held's first answer, so r0 counts as already seen, with last at 1 and
    // mlast at 0.
    JSONObject summary = BoardCore.summary(e.getJSONObject("spec"), new JSONObject("{\"n\":1}"), "{\"n\":1}");
    return e.put("known", new JSONObject().put("r0", summary));
  }

  @Test
  public void aWakeChecksEveryBoardAndPostsWhatMoved() throws Exception {
    String relay = "https://studio-relay.example/relay";
    NotifyStore.saveBoards(app, new JSONObject().put(A, watched(A, "crm", relay))
        .put(B, watched(B, "shop", relay)).put(C, watched(C, "desk", "https://offline.example/relay")));
    // Only A is held: answers r0 and r1 and one message at 4 with o false. B is missing, so it
    // comes back gone. C's relay cannot be reached, so its check fails.
    Relay.serve(new JSONObject().put(A, StudioPushTest.held("{\"n\":1}", "{\"n\":2}")
        .put("msgs", new org.json.JSONArray("[{at: 4, o: false}]"))));
    service.onMessageReceived(push("1"));

    // Posted with tag "board:" + id and id 1. The body is New order from r1, plus one for the
    // message.
    Notification a = posted.getNotification("board:" + A, 1);
    assertEquals("Board crm", a.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("New order (+1)", a.extras.getString(Notification.EXTRA_TEXT));
    Intent tap = shadowOf(a.contentIntent).getSavedIntent();
    assertEquals("crm", tap.getStringExtra(StudioMessagingService.EXTRA_OPEN));
    // C's failed check gives the single content-free notification; B posts nothing, so the total
    // is 2.
    assertEquals("Studio has news", posted.getNotification("studio", 1).extras.getString(Notification.EXTRA_TITLE));
    assertEquals(2, posted.size());

    JSONObject boards = NotifyStore.boards(app);
    assertFalse("the relay no longer holds B", boards.has(B));
    assertEquals(watched(C, "desk", "https://offline.example/relay").toString(), boards.getJSONObject(C).toString());
    // last is r1's at (held sets at to i + 1 = 2); mlast is the message's at of 4.
    assertEquals(2, boards.getJSONObject(A).getLong("last"));
    assertEquals(4, boards.getJSONObject(A).getLong("mlast"));

    // The cursors were kept, so the same answers and messages post nothing again.
    app.getSystemService(NotificationManager.class).cancelAll();
    // Only A is stored again, so C's failure cannot post the generic notification and a count of 0
    // stays exact.
    NotifyStore.saveBoards(app, new JSONObject().put(A, boards.getJSONObject(A)));
    service.onMessageReceived(push("1"));
    assertEquals(0, posted.size());
  }

  @Test
  public void aConnectorPushOpensTheAssistant() {
    service.onMessageReceived(push("connector"));
    Notification n = posted.getNotification("studio-connector", 1);
    assertEquals("Your AI app is asking Studio", n.extras.getString(Notification.EXTRA_TITLE));
    // A connector push opens the assistant; an unknown palmtop value then posts nothing.
    assertEquals("assistant", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(StudioMessagingService.EXTRA_OPEN));
    service.onMessageReceived(push("other"));
    assertEquals(1, posted.size());
  }

  @Test
  public void aNewTokenReRegistersEveryBoard() throws Exception {
    Relay.serve(new JSONObject().put(A, StudioPushTest.held()));
    NotifyStore.saveBoards(app, new JSONObject().put(A, watched(A, "crm", "https://studio-relay.example/relay")));
    service.onNewToken("fresh");
    assertNull("no token was stored yet: push is off", Relay.boards().getJSONObject(A).optJSONObject("native"));

    NotifyStore.setToken(app, "old");
    // Once a token is stored, a new token replaces it and is sent to each board's relay copy as
    // native.
    service.onNewToken("fresh");
    assertEquals("fresh", NotifyStore.token(app));
    assertEquals("{\"kind\":\"fcm\",\"token\":\"fresh\"}", Relay.boards().getJSONObject(A).getJSONObject("native").toString());
  }

  @Test
  public void aWakePastItsDeadlineKeepsEveryBoard() throws Exception {
    JSONObject boards = new JSONObject().put(A, watched(A, "crm", "https://studio-relay.example/relay"));
    BoardCoreTest.Replies relay = new BoardCoreTest.Replies();
    // A deadline 1 ms in the past makes every board throw before its fetch: no request is made,
    // generic is set and each entry is copied unchanged.
    BoardWake.Outcome r = BoardWake.run(boards, relay, System.currentTimeMillis() - 1);
    assertTrue(relay.asked.isEmpty());
    assertTrue(r.generic);
    assertTrue(r.notes.isEmpty());
    assertEquals(boards.toString(), r.all.toString());
  }

  @Test
  public void wakeCopyFollowsTheLocale() {
    // The Hant script wins over the CN country.
    assertEquals("Studio 有新動態", BoardWake.generic(java.util.Locale.forLanguageTag("zh-Hant-CN"))[0]);
    assertEquals("看板更新", BoardWake.channel(java.util.Locale.SIMPLIFIED_CHINESE)[0]);
    assertEquals("Hay novedades en Studio", BoardWake.generic(new java.util.Locale("es", "MX"))[0]);
    // A null locale falls back to English.
    assertNotNull(BoardWake.channel(null)[1]);
  }
}
