/*
 * Fetches one known book PDF at a time on a background thread into the app's private books folder.
 * start checks and claims the single download slot, and the worker streams into a .part file,
 * checks its exact size and PDF header, then renames it into place. The volatile fields carry
 * progress and errors from the worker to state, which reports them as JSON.
 */
package io.github.solberel.twa;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads book PDFs on request over https.
 * The client validates size and PDF header before saving.
 */
public class BookDownloads {
  static final String[] FILES = {"1-bukhari.pdf", "2-muslim.pdf", "3-abu-dawud.pdf"};
  /**
   * Expected byte counts, matched to FILES by index; a download must reach this size exactly.
   */
  static final long[] SIZES = {27276547L, 21916166L, 15000883L};

  static volatile int active = -1;   // file index being downloaded, -1 none
  static volatile long got = 0;
  static volatile String error = "";

  /** Path => index inside FILES, or -1 if the path is not a known book under lib/. */
  static int indexOf(String path) {
    for (int i = 0; i < FILES.length; i++) {
      if (("lib/" + FILES[i]).equals(path)) return i;
    }
    return -1;
  }

  static File file(Context c, int i) {
    return new File(new File(c.getFilesDir(), "books"), FILES[i]);
  }

  static synchronized void start(Context c, String path) {
    int i = indexOf(path);
    // Unknown paths, a download already running, or a book already saved all return without
    // effect; the method lock only guards this check and the claim of active.
    if (i < 0 || active >= 0 || file(c, i).isFile()) return;
    active = i;
    got = 0;
    error = "";
    new Thread(() -> {
      File dest = file(c, i);
      // Writing to a .part file means dest exists only once fully checked, and dest existing is
      // what start and state treat as downloaded.
      File part = new File(dest + ".part");
      HttpURLConnection con = null;
      try {
        dest.getParentFile().mkdirs();
        con = (HttpURLConnection) new URL("https://library.example/lib/" + FILES[i]).openConnection();
        con.setConnectTimeout(20000);
        con.setReadTimeout(30000);
        if (con.getResponseCode() != 200) throw new IOException("HTTP");
        try (InputStream in = con.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
          byte[] buf = new byte[32768];
          int n;
          while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            got += n;
            // Stops as soon as the stream exceeds the expected size instead of reading an
            // oversized body to the end.
            if (got > SIZES[i]) throw new IOException("size");
          }
        }
        if (part.length() != SIZES[i]) throw new IOException("incomplete");
        // Validate real PDF (not HTML error page or tampered file) before enabling read.
        try (InputStream in = new FileInputStream(part)) {
          byte[] head = new byte[5];
          if (in.read(head) != 5 || !new String(head, "US-ASCII").equals("%PDF-")) {
            throw new IOException("format");
          }
        }
        if (!part.renameTo(dest)) throw new IOException("save");
      } catch (Exception e) {
        try { part.delete(); } catch (Exception ignored) {}
        error = "تعذر التنزيل. تحقق من الاتصال والمساحة وأعد المحاولة.";
      } finally {
        if (con != null) con.disconnect();
        active = -1;
      }
    }).start();
  }

  /** JSON: {"lib/file":bool,...,"active":int,"got":long,"error":"msg"}. */
  static String state(Context c) {
    try {
      JSONObject o = new JSONObject();
      for (int i = 0; i < FILES.length; i++) o.put("lib/" + FILES[i], file(c, i).isFile());
      o.put("active", active);
      o.put("got", got);
      o.put("error", error);
      return o.toString();
    } catch (Exception e) {
      return "{}";
    }
  }
}
