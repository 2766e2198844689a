package dev.bellefen.palmtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;

import com.getcapacitor.Bridge;
import com.google.firebase.FirebaseApp;

import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StudioPushTest {
  /**
   * 20-character ids, which watch accepts; "not-an-id" below is refused.
   */
  static final String A = "aaaaaaaaaaaaaaaaaaaa", B = "bbbbbbbbbbbbbbbbbbbb";
  /**
   * The relay copy from held carries this same token, matching the t of each board.
   */
  static final String T = "board-token-0123456789-abcdefghijkl";

  private final Application app = RuntimeEnvironment.getApplication();
  private Bridge bridge;

  @Before
  public void launch() {
    bridge = Host.launch(Host.launcher()).get().getBridge();
  }

  /** A board as the web app hands it to watch. */
  static JSONObject board(String id, String app) throws Exception {
    return new JSONObject().put("id", id).put("app", app).put("name", "Board " + app)
        .put("k", BoardCoreTest.K).put("t", T).put("spec", new JSONObject("{labels: {new: 'New order'}}"));
  }

  /** The relay's copy of a board: its bearer token and its sealed answers. */
  static JSONObject held(String... texts) throws Exception {
    JSONArray answers = new JSONArray();
    for (int i = 0; i < texts.length; i++) {
      // Answers are r0, r1 and so on, with at = i + 1, so seeding one answer leaves last at 1.
      answers.put(new JSONObject().put("rid", "r" + i).put("a", BoardCoreTest.seal(BoardCoreTest.K, texts[i])).put("at", i + 1));
    }
    return new JSONObject().put("token", T).put("rev", 1).put("answers", answers);
  }

  @Test
  public void infoAndEnableFollowThePushServiceSetup() throws Exception {
    JSONObject info = Host.call(bridge, "StudioPush", "info", new JSONObject()).getJSONObject("data");
    // Before FirebaseApp is initialised, configured is false and the permission is still prompt.
    assertEquals("{\"v\":1,\"platform\":\"android\",\"kind\":\"fcm\",\"configured\":false,\"permission\":\"prompt\"}", info.toString());
    // enable fails with code setup until FirebaseApp exists.
    assertEquals("setup", Host.call(bridge, "StudioPush", "enable", new JSONObject()).getJSONObject("error").getString("code"));

    FirebaseApp.initializeApp(app);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The permission is granted but the app's notifications are switched off, so enable answers
    // denied.
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    assertEquals("denied", Host.call(bridge, "StudioPush", "enable", new JSONObject()).getJSONObject("error").getString("code"));
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
    JSONObject on = Host.call(bridge, "StudioPush", "enable", new JSONObject()).getJSONObject("data");
    // enable answers with the token it stored in NotifyStore.
    assertEquals(NotifyStore.token(app), on.getString("token"));
    assertFalse(on.getString("token").isEmpty());
    assertTrue(Host.call(bridge, "StudioPush", "info", new JSONObject()).getJSONObject("data").getBoolean("configured"));
  }

  @Test
  public void watchSeedsValidBoardsThroughTheRelay() throws Exception {
    Relay.serve(new JSONObject().put(A, held("{\"n\":1}")));
    JSONObject bad = board("not-an-id", "crm");
    JSONObject r = Host.call(bridge, "StudioPush", "watch",
        new JSONObject().put("boards", new JSONArray().put(board(A, "crm")).put(bad)));
    // The reply lists only A; the board with a bad id is left out.
    assertEquals("[\"" + A + "\"]", r.getJSONObject("data").getJSONArray("boards").toString());
    JSONObject stored = NotifyStore.boards(app).getJSONObject(A);
    assertTrue(stored.getJSONObject("known").has("r0"));
    // Seeding records r0 in known and moves last to r0's at of 1.
    assertEquals(1, stored.getLong("last"));
    assertEquals("seeding posts nothing", 0, shadowOf(app.getSystemService(NotificationManager.class)).size());

    // A re-watch keeps the cursors and asks the relay nothing.
    Relay.serve(new JSONObject().put(A, held("{\"n\":1}", "{\"n\":2}")));
    // Only the name changes: r1 is not fetched on a re-watch.
    Host.call(bridge, "StudioPush", "watch", new JSONObject().put("boards", new JSONArray().put(board(A, "crm").put("name", "Orders"))));
    stored = NotifyStore.boards(app).getJSONObject(A);
    assertEquals("Orders", stored.getString("name"));
    assertFalse(stored.getJSONObject("known").has("r1"));

    JSONObject elsewhere = Host.call(bridge, "StudioPush", "watch", new JSONObject()
        .put("relay", "https://evil.example/relay").put("boards", new JSONArray().put(board(B, "crm"))));
    // A watch naming a different relay fails, and B is not stored.
    assertFalse(elsewhere.getBoolean("success"));
    assertFalse(NotifyStore.boards(app).has(B));

    // B is unwatched while a watch is still seeding C (the relay held busy): B stays dropped.
    NotifyStore.saveBoards(app, NotifyStore.boards(app).put(B, stored));
    String c = "cccccccccccccccccccc", seeding;
    try (Socket busy = new Socket("127.0.0.1", 443)) {
      seeding = Host.post(bridge, "StudioPush", "watch", new JSONObject().put("boards", new JSONArray().put(board(c, "crm"))));
      Thread.sleep(500);
      Host.call(bridge, "StudioPush", "unwatch", new JSONObject().put("ids", new JSONArray().put(B)));
    }
    Host.answer(bridge, "\"callbackId\":\"" + seeding + "\"");
    // After the seeding watch completes, only A and C remain: its save does not bring B back.
    assertEquals("[\"" + A + "\",\"" + c + "\"]", NotifyStore.boards(app).names().toString());
  }

  @Test
  public void unwatchAndWatchingKeepTheListAndTheToken() throws Exception {
    NotifyStore.saveBoards(app, new JSONObject().put(A, board(A, "crm")).put(B, board(B, "shop")));
    NotifyStore.setToken(app, "push-token");
    JSONObject watching = Host.call(bridge, "StudioPush", "watching", new JSONObject().put("app", "shop")).getJSONObject("data");
    // Filtered by app shop; each item carries only id, app and name.
    assertEquals("[{\"id\":\"" + B + "\",\"app\":\"shop\",\"name\":\"Board shop\"}]", watching.getJSONArray("boards").toString());
    assertEquals("push-token", watching.getString("token"));

    JSONObject left = Host.call(bridge, "StudioPush", "unwatch", new JSONObject().put("ids", new JSONArray().put(B))).getJSONObject("data");
    assertEquals(1, left.getJSONArray("boards").length());
    // The token stays while a board is still watched.
    assertEquals("push-token", NotifyStore.token(app));
    Host.call(bridge, "StudioPush", "unwatch", new JSONObject().put("ids", new JSONArray().put(A)));
    // Unwatching the last board clears the token to "".
    assertEquals("", NotifyStore.token(app));
    assertEquals(0, NotifyStore.boards(app).length());
  }
}
