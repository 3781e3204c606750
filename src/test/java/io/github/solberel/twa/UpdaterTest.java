/*
 * Drives Updater.run directly in a temporary folder against an unrouted Mirror's base URL, without
 * Robolectric. run takes the root, the installed content version, the app version and the base
 * URL. It fills tmp-<version> from the manifest, checks each file, promotes the folder to
 * v<version> and returns status, version, dir, retry and msg. The longer overload adds an assets
 * folder whose matching files are reused, and a supplier that selects the offline or unreachable
 * message.
 */
package io.github.solberel.twa;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdaterTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  String read(File f) throws Exception { return Files.readString(f.toPath()); }

  /**
   * The leftover tmp-5 is deleted, v26 is kept, and a rerun at version 27 reports same.
   */
  @Test public void newerVersionIsBuiltAndPromoted() throws Exception {
    File root = tmp.getRoot();
    new File(root, "tmp-5").mkdirs();
    new File(root, "v26").mkdirs();
    try (Mirror m = new Mirror().content(27, 17, "index.html", "<h1>27</h1>", "a/app.js", "x()")) {
      Updater.Result r = Updater.run(root, 26, 17, m.base());
      assertEquals("ok", r.status);
      assertEquals(27, r.version);
      assertEquals("v27", r.dir);
      assertEquals("x()", read(new File(root, "v27/a/app.js")));
      assertFalse(new File(root, "tmp-5").exists());
      assertFalse(new File(root, "tmp-27").exists());
      assertTrue(new File(root, "v26").isDirectory());
      assertEquals("same", Updater.run(root, 27, 17, m.base()).status);
    }
  }

  /**
   * Each manifest must fail without retry and without creating v27. The cases are: minApp 18 above
   * app 17, no files, 501 entries, a ../ path, no index.html, and a body whose hash does not
   * match.
   */
  @Test public void badManifestsFailAndLeaveContentAsItWas() throws Exception {
    File root = tmp.getRoot();
    try (Mirror m = new Mirror()) {
      m.content(27, 18, "index.html", "i");
      assertFail(Updater.run(root, 26, 17, m.base()));
      m.content(27, 17);
      assertFail(Updater.run(root, 26, 17, m.base()));
      JSONArray many = new JSONArray();
      for (int i = 0; i < 501; i++) many.put(new JSONObject().put("path", "f" + i).put("url", "f").put("size", 1).put("sha256", ""));
      m.files.put("app-content.json", new JSONObject().put("version", 27).put("files", many).toString().getBytes());
      assertFail(Updater.run(root, 26, 17, m.base()));
      m.content(27, 17, "../index.html", "i");
      assertFail(Updater.run(root, 26, 17, m.base()));
      m.content(27, 17, "app.js", "x");
      assertFail(Updater.run(root, 26, 17, m.base()));
      m.content(27, 17, "index.html", "i");
      m.files.put("c/index.html", "j".getBytes());
      assertFail(Updater.run(root, 26, 17, m.base()));
      assertFalse(new File(root, "v27").exists());
    }
  }

  void assertFail(Updater.Result r) {
    assertEquals("fail", r.status);
    assertFalse(r.retry);
  }

  /**
   * The port of a closed mirror refuses connections. Both runs are retryable, and the supplier's
   * answer picks the message.
   */
  @Test public void unreachableMirrorIsTransientAndSaysWhy() throws Exception {
    String dead;
    try (Mirror m = new Mirror()) { dead = m.base(); }
    Updater.Result off = Updater.run(tmp.getRoot(), 26, 17, dead, null, null, () -> false);
    Updater.Result on = Updater.run(tmp.getRoot(), 26, 17, dead, null, null, () -> true);
    assertTrue(off.retry && on.retry);
    assertEquals("fail", on.status);
    assertTrue(off.msg.contains("لا يوجد اتصال"));
    assertTrue(on.msg.contains("تعذر الوصول إلى الخادم"));
  }

  /**
   * A 4-byte 200 answer is kept as a .part file and marked retryable. The next run asks for
   * bytes=4- and completes the file.
   */
  @Test public void shortFileIsKeptAndResumedWithRange() throws Exception {
    File root = tmp.getRoot();
    try (Mirror m = new Mirror().content(27, 17, "index.html", "0123456789")) {
      m.cut = 4;
      Updater.Result r = Updater.run(root, 26, 17, m.base());
      assertTrue(r.retry);
      assertEquals("0123", read(new File(root, "tmp-27/index.html.part")));   // a 200 restarts at byte 0
      m.cut = -1;
      assertEquals("ok", Updater.run(root, 26, 17, m.base()).status);
      assertTrue(m.log.get(m.log.size() - 1).endsWith("c/index.html bytes=4-"));
      assertEquals("0123456789", read(new File(root, "v27/index.html")));
    }
  }

  /**
   * index.html already in tmp-27 and app.js in the assets folder match their hashes. So only the
   * manifest and new.css are requested, two log entries.
   */
  @Test public void verifiedFilesAreNotDownloadedAgain() throws Exception {
    File root = tmp.getRoot(), assets = tmp.newFolder("live");
    try (Mirror m = new Mirror().content(27, 17, "index.html", "i", "app.js", "x", "new.css", "c")) {
      new File(root, "tmp-27").mkdirs();
      Files.writeString(new File(root, "tmp-27/index.html").toPath(), "i");
      Files.writeString(new File(assets, "app.js").toPath(), "x");
      assertEquals("ok", Updater.run(root, 26, 17, m.base(), assets, null, null).status);
      assertEquals(2, m.log.size());
      assertTrue(m.log.get(1).startsWith("c/new.css"));
    }
  }

  /**
   * main takes root, version, app version and base. It prints progress lines and ends with status
   * | msg | version | dir | retry=.
   */
  @Test public void harnessPrintsProgressAndTheResult() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try (Mirror m = new Mirror().content(27, 17, "index.html", "i")) {
      System.setOut(new PrintStream(buf, true, "UTF-8"));
      Updater.main(new String[] {tmp.getRoot().getPath(), "26", "17", m.base()});
    } finally {
      System.setOut(out);
    }
    List<String> lines = buf.toString("UTF-8").lines().toList();
    assertTrue(lines.get(0).startsWith("  progress 0/1 index.html"));
    assertTrue(lines.get(lines.size() - 1).matches("ok \\| .* \\| 27 \\| v27 \\| retry=false"));
  }
}
