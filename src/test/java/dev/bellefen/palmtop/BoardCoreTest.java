/*
 * Exercises BoardCore on the plain JVM. Answers are sealed here the way the board side seals them,
 * either under the entry's shared AES key or to the device's P-256 public key, and then fed
 * through openAnswer, classify, text and check. Replies stands in for the relay fetcher: it
 * answers from a queue in call order and records every request, so a test can assert both the
 * folded entry and the exact URLs asked. The check test chains its rounds, passing the first
 * result's w into the next check so the cursors carry over.
 */
package dev.bellefen.palmtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BoardCoreTest {
  /**
   * A fixed 16-byte key (AES-128) in standard base64; StudioPushTest and
   * StudioMessagingServiceTest seal their relay answers under it too, so their boards can open
   * them.
   */
  static final String K = Base64.getEncoder().encodeToString(new byte[] {
      1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});

  /** iv(12) || body+tag under the shared key, as the board side seals an answer. */
  static String seal(String k, String text) throws Exception {
    // With an empty head, the output starts directly with the IV.
    return Base64.getEncoder().encodeToString(gcm(Base64.getDecoder().decode(k), text, new byte[0]));
  }

  /** 0x50 || ephemeral point(65) || iv(12) || body+tag, sealed to the device's P-256 key. */
  static String sealTo(ECPublicKey device, String text) throws Exception {
    // A fresh ephemeral key pair per call, so each sealed answer carries its own public point.
    KeyPair eph = p256();
    KeyAgreement ka = KeyAgreement.getInstance("ECDH");
    ka.init(eph.getPrivate());
    // The ECDH secret on P-256 is 32 bytes and goes straight in as an AES-256 key.
    ka.doPhase(device, true);
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    // The 0x50 marker byte, then 0x04, the uncompressed-point prefix; with X and Y at 32 bytes
    // each, the point is 1 + 32 + 32 = 65 bytes.
    head.write(new byte[] {0x50, 0x04});
    head.write(fixed(((ECPublicKey) eph.getPublic()).getW().getAffineX()));
    head.write(fixed(((ECPublicKey) eph.getPublic()).getW().getAffineY()));
    return Base64.getEncoder().encodeToString(gcm(ka.generateSecret(), text, head.toByteArray()));
  }

  static KeyPair p256() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
    g.initialize(new ECGenParameterSpec("secp256r1"));
    return g.generateKeyPair();
  }

  /** The entry's sk: the private scalar d, URL-safe base64. */
  static JSONObject sk(KeyPair device) throws Exception {
    // 32 bytes in URL-safe base64 without padding come out as 43 characters.
    return new JSONObject().put("d", Base64.getUrlEncoder().withoutPadding()
        .encodeToString(fixed(((ECPrivateKey) device.getPrivate()).getS())));
  }

  private static byte[] fixed(BigInteger v) {
    // toByteArray is big-endian two's complement, so it can be 33 bytes (a leading sign byte) or
    // shorter than 32. The copy right-aligns the last 32 bytes. For 33 bytes: source offset 1,
    // destination 0, length 32. For 31 bytes: source 0, destination 1, length 31, and out[0] stays
    // zero.
    byte[] b = v.toByteArray(), out = new byte[32];
    System.arraycopy(b, Math.max(0, b.length - 32), out, Math.max(0, 32 - b.length), Math.min(32, b.length));
    return out;
  }

  private static byte[] gcm(byte[] key, String text, byte[] head) throws Exception {
    byte[] iv = new byte[12];
    // A new random 12-byte IV each call, so sealing the same text twice gives different output.
    new SecureRandom().nextBytes(iv);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(head);
    out.write(iv);
    // doFinal appends the 128-bit (16-byte) tag after the ciphertext, giving head || iv ||
    // ciphertext || tag.
    out.write(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    return out.toByteArray();
  }

  /** Answers queued replies and records the URLs and tokens asked for. */
  static final class Replies implements BoardCore.Fetcher {
    final Deque<BoardCore.Response> queue = new ArrayDeque<>();
    /**
     * Each entry is the URL, or the URL, a space and the auth value when one was passed.
     */
    final List<String> asked = new ArrayList<>();

    Replies reply(int status, String body) {
      queue.add(new BoardCore.Response(status, body));
      return this;
    }

    @Override public BoardCore.Response get(String url) {
      return get(url, null);
    }

    @Override public BoardCore.Response get(String url, String auth) {
      asked.add(auth == null ? url : url + " " + auth);
      // remove throws on an empty queue, so any fetch beyond the replies queued fails the test.
      return queue.remove();
    }
  }

  @Test
  public void sealedAnswersOpenWithTheSharedOrThePrivateKey() throws Exception {
    KeyPair device = p256();
    JSONObject entry = new JSONObject().put("k", K).put("sk", sk(device));
    // The entry holds both k and sk. The 0x50-headed answer is opened through the private key.
    assertEquals("{\"a\":1}", BoardCore.openAnswer(entry, sealTo((ECPublicKey) device.getPublic(), "{\"a\":1}")));
    // A shared-key answer still opens on an entry that has a private key.
    assertEquals("plain", BoardCore.openAnswer(entry, seal(K, "plain")));
    String other = Base64.getEncoder().encodeToString(new byte[16]);
    try {
      // A different 16-byte key must fail the GCM tag check rather than yield text.
      BoardCore.openAnswer(new JSONObject().put("k", other), seal(K, "plain"));
      fail("opened under the wrong key");
    } catch (Exception expected) {
    }
  }

  @Test
  public void summariesClassifyIntoEvents() throws Exception {
    // list names the array whose growth counts as new items, field the property watched, and
    // values the field values that carry a label.
    JSONObject spec = new JSONObject("{list: 'items', field: 'state', values: {done: 'Done'}}");
    JSONObject one = summary(spec, "{items: [{id: 'a'}], state: 'open'}");
    JSONObject two = summary(spec, "{items: [{id: 'a'}, {id: 'b'}, {id: 'c'}], state: 'open'}");
    JSONObject paid = summary(spec, "{items: [{id: 'a'}, {id: 'b'}, {id: 'c'}], state: 'open', x: {paid: {method: 'card', at: 9}}}");
    JSONObject done = summary(spec, "{items: [{id: 'a'}, {id: 'b'}, {id: 'c'}], state: 'done', x: {paid: {method: 'card', at: 9}}}");
    JSONObject moved = summary(spec, "{items: [{id: 'a'}, {id: 'b'}, {id: 'c'}], state: 'shipped', x: {paid: {method: 'card', at: 9}}}");
    assertEvent("new", 1, BoardCore.classify(spec, null, one));
    // With no previous summary, a state found in values gives field rather than new.
    assertEvent("field", 1, BoardCore.classify(spec, null, done));
    assertNull(BoardCore.classify(spec, one, summary(spec, "{items: [{id: 'a'}], state: 'open'}")));
    // Items going from 1 to 3 give new with n = 2.
    assertEvent("new", 2, BoardCore.classify(spec, one, two));
    assertEvent("paid", 1, BoardCore.classify(spec, two, paid));
    assertEvent("field", 1, BoardCore.classify(spec, paid, done));
    // shipped is not in values, so the move from done gives the unlabelled change.
    assertEvent("change", 1, BoardCore.classify(spec, done, moved));
  }

  @Test
  public void eventsGiveTheTextOfTheHighestRank() throws Exception {
    JSONObject entry = new JSONObject("{name: 'Orders', spec: {labels: {new: 'New order', many: '%d new orders', paid: 'Paid'}}}");
    // new outranks paid, so the body uses new's many label with its count of 3, plus "(+1)" for
    // the paid event's count.
    JSONObject t = BoardCore.text(entry, new JSONArray("[{kind: 'paid', n: 1}, {kind: 'new', n: 3}]"), Locale.ENGLISH);
    assertEquals("Orders", t.getString("title"));
    assertEquals("3 new orders (+1)", t.getString("body"));
    // The spec has no ask label, so the body comes from BoardCore's own copy in the locale's
    // language.
    assertEquals("Nova pergunta", BoardCore.text(entry, new JSONArray("[{kind: 'ask', n: 1}]"), new Locale("pt", "BR")).getString("body"));
    assertEquals("新問題", BoardCore.text(entry, new JSONArray("[{kind: 'ask', n: 1}]"), Locale.forLanguageTag("zh-TW")).getString("body"));
    assertNull("no label, no notification", BoardCore.text(entry, new JSONArray("[{kind: 'change', n: 1}]"), Locale.ENGLISH));
    assertNull(BoardCore.text(entry, new JSONArray(), Locale.ENGLISH));
  }

  @Test
  public void checkFoldsTheReplyAndTheMessageFeed() throws Exception {
    // A 20-character id, the relay base, shared key k, bearer token t, and known null, so that
    // this check is a first sync.
    JSONObject entry = new JSONObject().put("id", "0123456789abcdef0123").put("relay", "https://r.example/relay")
        .put("k", K).put("t", "tok").put("sk", sk(p256())).put("known", JSONObject.NULL).put("last", 0)
        .put("spec", new JSONObject("{labels: {new: 'New order'}}"));
    Replies relay = new Replies()
        .reply(200, new JSONObject().put("answers", new JSONArray().put(new JSONObject().put("rid", "r1").put("a", seal(K, "{\"n\":1}")))).put("last", 5).put("rev", 2).toString())
        .reply(200, "{msgs: [{o: false}], last: 7}");
    BoardCore.Result first = BoardCore.check(entry, relay);
    assertEquals("a first sync raises nothing", 0, first.events.length());
    assertEquals(5, first.w.getLong("last"));
    assertEquals(7, first.w.getLong("mlast"));
    assertTrue(first.w.getJSONObject("known").has("r1"));
    // The board read goes out with since set to last and no auth. The message feed (/m) goes out
    // with since set to mlast and carries token t.
    assertEquals("https://r.example/relay/b/0123456789abcdef0123?since=0", relay.asked.get(0));
    assertEquals("https://r.example/relay/b/0123456789abcdef0123/m?since=0 tok", relay.asked.get(1));

    relay.reply(200, new JSONObject().put("answers", new JSONArray()
            .put(new JSONObject().put("rid", "r1").put("a", seal(K, "{\"n\":2}")))
            .put(new JSONObject().put("rid", "r2").put("a", seal(K, "{\"n\":1}")))
            .put(new JSONObject().put("rid", "r3").put("a", "bm90IHNlYWxlZA"))).put("rev", 3).toString())
        .reply(200, "{msgs: [{o: true}, {o: false}, {o: false}], last: 9}");
    BoardCore.Result next = BoardCore.check(first.w, relay);
    // have=2 comes from the rev returned in the first round.
    assertEquals("https://r.example/relay/b/0123456789abcdef0123?since=5&have=2", relay.asked.get(2));
    assertEquals("https://r.example/relay/b/0123456789abcdef0123/m?since=7 tok", relay.asked.get(3));
    // r1's text changed (change 1), r2 is new (new 1) and r3 does not open, so it adds no event.
    // In the feed, the two o:false messages give ask 2 and the o:true one gives nothing.
    assertEquals("[{\"kind\":\"change\",\"n\":1},{\"kind\":\"new\",\"n\":1},{\"kind\":\"ask\",\"n\":2}]", next.events.toString());
    assertEquals("a reply without last keeps the cursor", 5, next.w.getLong("last"));
    assertEquals(9, next.w.getLong("mlast"));
    // new is the highest-ranked event with a label; the other three events become "(+3)".
    assertEquals("New order (+3)", BoardCore.text(next.w, next.events, Locale.ENGLISH).getString("body"));

    // A 404 marks the board gone, while a 502 must throw.
    assertTrue(BoardCore.check(next.w, relay.reply(404, "")).gone);
    try {
      BoardCore.check(next.w, relay.reply(502, ""));
      fail("a relay error is not an answer");
    } catch (Exception expected) {
    }
  }

  private static JSONObject summary(JSONObject spec, String json) throws Exception {
    JSONObject data = new JSONObject(json);
    // BoardCore.summary takes both the parsed answer and its serialized text.
    return BoardCore.summary(spec, data, data.toString());
  }

  private static void assertEvent(String kind, int n, JSONObject event) throws Exception {
    assertEquals(kind, event.getString("kind"));
    assertEquals(n, event.getInt("n"));
  }
}
