/*
 * Runs the relay script as its own bash process and serves it the boards from a JSON file. Tests
 * rewrite the file to change what is served and read it back to see what the app registered.
 */
package dev.bellefen.palmtop;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/** The relay stand-in (stubs/relay.sh) in its own process, serving target/relay/boards.json. */
final class Relay {
  static final File DATA = new File("target/relay/boards.json");

  private Relay() {}

  /** Serves {"boards": boards} from now on, starting the stand-in when nothing listens yet. */
  static void serve(JSONObject boards) throws Exception {
    Files.write(DATA.toPath(), new JSONObject().put("boards", boards).toString()
        .getBytes(StandardCharsets.UTF_8));
    // Anything already accepting on loopback port 443 is reused, so only the first serve starts a
    // process.
    if (listening()) return;
    Process p = new ProcessBuilder("bash", "stubs/relay.sh", DATA.getPath()).inheritIO().start();
    // The process is destroyed when the JVM exits.
    Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
    // Waits up to 100 × 100 ms = 10 s, and returns even if nothing ever listens.
    for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
  }

  static JSONObject boards() throws Exception {
    return new JSONObject(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8))
        .getJSONObject("boards");
  }

  private static boolean listening() {
    try (Socket s = new Socket("127.0.0.1", 443)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
