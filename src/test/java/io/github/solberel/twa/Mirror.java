package io.github.solberel.twa;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's servers for the tests, on 127.0.0.1. While one is routed, the app's https requests
 * reach it by path; otherwise they fail at once, as with no network.
 */
class Mirror implements AutoCloseable {
  static {
    try {
      URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
        @Override protected URLConnection openConnection(URL u) throws IOException {
          return new URL(System.getProperty("twa.mirror", "http://127.0.0.1:1/") + u.getFile().substring(1)).openConnection();
        }
      });
    } catch (Error alreadySet) {}
  }

  final Map<String, byte[]> files = new ConcurrentHashMap<>();
  final List<String> log = new CopyOnWriteArrayList<>();
  volatile int cut = -1;   // when set, a content file is answered 200 with at most this many bytes
  private final HttpServer srv;

  Mirror() throws IOException {
    srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    srv.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath().substring(1), range = ex.getRequestHeaders().getFirst("Range");
      log.add(range == null ? path : path + " " + range);
      byte[] b = files.get(path);
      if (b == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
      int cut = path.startsWith("c/") ? this.cut : -1;
      int from = range != null && cut < 0 ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
      b = Arrays.copyOfRange(b, from, cut < 0 ? b.length : Math.min(cut, b.length));
      ex.sendResponseHeaders(from > 0 ? 206 : 200, b.length == 0 ? -1 : b.length);
      try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    });
    srv.start();
  }

  String base() { return "http://127.0.0.1:" + srv.getAddress().getPort() + "/"; }

  /** How many requests asked for a path that begins so: the push SDK makes requests of its own. */
  long asked(String path) { return log.stream().filter(l -> l.startsWith(path)).count(); }

  Mirror route() { System.setProperty("twa.mirror", base()); return this; }

  /** Serves the files and an app-content.json that lists them. */
  Mirror content(int version, int minApp, String... pathsAndBodies) throws Exception {
    JSONArray list = new JSONArray();
    for (int i = 0; i < pathsAndBodies.length; i += 2) {
      byte[] b = pathsAndBodies[i + 1].getBytes("UTF-8");
      files.put("c/" + pathsAndBodies[i], b);
      list.put(new JSONObject().put("path", pathsAndBodies[i]).put("url", "c/" + pathsAndBodies[i])
          .put("size", b.length).put("sha256", sha(b)));
    }
    files.put("app-content.json", new JSONObject().put("version", version).put("minApp", minApp)
        .put("files", list).toString().getBytes("UTF-8"));
    return this;
  }

  static String sha(byte[] b) throws Exception {
    return Updater.hex(MessageDigest.getInstance("SHA-256").digest(b));
  }

  @Override public void close() {
    System.clearProperty("twa.mirror");
    srv.stop(0);
  }
}
