/*
 * Downloads a content version described by a remote JSON manifest into a staging directory and
 * promotes it to a live version directory. run drives everything: it fetches the manifest with
 * getSmall, checks the app and version gates, then handles each listed file in order. A file is
 * kept if it is already staged and verified, copied from assetDir if a verified copy exists there,
 * or downloaded through fetch into a .part file. The staging directory is renamed only after every
 * file passed and an index.html was among them. Each outcome is reported as a Result, and retry
 * marks the transient failures.
 */
package io.github.solberel.twa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remote content-pack updater.
 *
 * Physical layout under <root>:
 *   <root>/v<N>/                 one complete site
 *   <root>/tmp-<N>/              a build in progress (resumable)
 *
 * app-content.json is fetched from mirrorBase; if it cannot be fetched the result is a
 * transient failure (retry = true), not a hard fail.
 *
 * Every file is verified against the manifest size and sha256 before it enters the
 * build. Only a build with every file present and an index.html is renamed from
 * tmp-<N> to v<N>; partial builds stay in tmp-<N> so the next attempt can resume.
 */
public class Updater {

  /**
   * Attempts per manifest request and per file. Failed attempts wait 1 s, then 2 s, then 3 s, with
   * no wait after the last.
   */
  static final int TRIES = 4;
  /**
   * This is 209,715,200 bytes, counted from byte 0 of the file, so bytes resumed from an earlier
   * attempt count toward it.
   */
  static final int MAX_FILE = 200 * 1024 * 1024; // hard cap per file

  /**
   * version and dir are set only on "ok". dir holds the bare name such as "v7", not a full path.
   */
  public static class Result {
    public String status;       // ok | same | fail
    public String msg;
    public int version;
    public String dir;
    public boolean retry;       // transient failure: progress kept, retry later
  }

  static Result res(String status, String msg) {
    Result r = new Result();
    r.status = status;
    r.msg = msg;
    return r;
  }

  /**
   * Always reports status "fail". The retry flag is what tells the caller that staged progress
   * survives.
   */
  static Result transient_(String msg) {
    Result r = res("fail", msg);
    r.retry = true;
    return r;
  }

  /**
   * Used only after a request fails, to pick between the offline and the server-unreachable
   * message.
   */
  public interface Net {
    boolean online();
  }

  public interface Listener {
    /** idx = file index, total = file count, current = path, done/size = bytes. */
    void progress(int idx, int total, String current, long done, long size);
  }

  /**
   * Formatter treats a negative byte as unsigned, so -1 becomes "ff". Every byte therefore yields
   * exactly two lowercase characters.
   */
  static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    for (byte x : b) s.append(String.format("%02x", x));
    return s.toString();
  }

  /**
   * Streams the file in 32 KiB blocks, so files up to MAX_FILE are never held in memory whole.
   */
  static String sha256File(File f) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    InputStream in = new FileInputStream(f);
    try {
      byte[] b = new byte[32768];
      int n;
      while ((n = in.read(b)) > 0) md.update(b, 0, n);
    } finally {
      in.close();
    }
    return hex(md.digest());
  }

  /**
   * Children are removed first so each directory is empty when deleted. Failed deletes are
   * ignored, and a missing path is a no-op.
   */
  public static void rm(File f) {
    if (f.isDirectory()) {
      File[] kids = f.listFiles();
      if (kids != null) for (File k : kids) rm(k);
    }
    f.delete();
  }

  static void sleep(long ms) throws InterruptedException {
    Thread.sleep(ms);
  }

  // Small files (the manifest): HTTP GET with retries, capped at 4 MiB.
  static byte[] getSmall(String u) throws Exception {
    IOException last = null;
    // A non-200 status is thrown as IOException so that it is retried like a network error.
    for (int a = 0; a < TRIES; a++) {
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        int code = c.getResponseCode();
        if (code != 200) throw new IOException("HTTP " + code);
        try (InputStream in = c.getInputStream()) {
          ByteArrayOutputStream bo = new ByteArrayOutputStream();
          byte[] b = new byte[16384];
          int n;
          while ((n = in.read(b)) > 0) {
            bo.write(b, 0, n);
            // This is a plain Exception, not an IOException, so it skips the retry loop. run then
            // turns it into a hard "fail".
            if (bo.size() > 4 * 1024 * 1024) throw new Exception("too big");
          }
          return bo.toByteArray();
        }
      } catch (IOException e) {
        last = e;
        // If the sleep is interrupted, InterruptedException propagates, and run reports it as
        // transient.
        if (a < TRIES - 1) sleep(1000 * (a + 1));
      }
    }
    // Reached only after all TRIES attempts threw IOException, so last is non-null here.
    throw last;
  }

  // Large files: RESUMABLE. Each attempt continues from the bytes already
  // committed to partFile (HTTP Range). HTTP 200 to a Range request means the server
  // IGNORED the range and restarted from byte 0 — the only safe response is to treat it
  // as byte 0 and TRUNCATE, never append. A partial that already exceeds the promised
  // size cannot be a valid partial: it is reset. Verification (exact size + sha256)
  // is done by the caller after this returns.
  static void fetch(String u, File partFile, long size, String path, int idx, int total, Listener on)
      throws Exception {
    // Example: size 1000 and a 600-byte part. The request asks for bytes=600-, and a 206 response
    // appends the remaining 400 bytes.
    long have = partFile.isFile() ? partFile.length() : 0L;
    if (have > size) { // overfull partial — restart clean
      partFile.delete();
      have = 0L;
    }
    HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(20000);
    c.setUseCaches(false);
    c.setRequestProperty("Cache-Control", "no-cache");
    c.setRequestProperty("Accept-Encoding", "identity");
    // With an empty or absent part no Range is sent, so only a 200 response is accepted.
    if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
    int code = c.getResponseCode();
    boolean append;
    // A 206 while have is 0 falls through to the final else and is thrown as an error.
    if (code == 206 && have > 0) {
      append = true; // server honored Range: continue at `have`
    } else if (code == 200) {
      append = false; // restart from 0 (no Range sent, or Range ignored) — truncate
      have = 0L;
    } else if (code == 416) { // Range Not Satisfiable: partial invalid — discard it
      partFile.delete();
      throw new IOException("HTTP 416");
    } else {
      throw new IOException("HTTP " + code);
    }
    InputStream in = c.getInputStream();
    // When append is false the part is truncated, so a server that ignored Range cannot leave
    // bytes written twice.
    FileOutputStream out = new FileOutputStream(partFile, append);
    // lastPub starts at 0, so the first chunk always reports progress. After that, updates are
    // limited to about one every 300 ms.
    long done = have, lastPub = 0;
    try {
      byte[] b = new byte[32768];
      int n;
      while ((n = in.read(b)) > 0) {
        out.write(b, 0, n);
        done += n;
        if (done > MAX_FILE) throw new Exception("too big");
        long now = System.currentTimeMillis();
        if (on != null && now - lastPub > 300) {
          on.progress(idx, total, path, done, size);
          lastPub = now;
        }
      }
    } finally {
      out.close();
      in.close();
    }
  }

  /**
   * Without assetDir no local reuse happens. Without a listener there is no progress. Without Net
   * the generic transient message is always used.
   */
  public static Result run(File root, int activeVersion, int currentApp, String mirrorBase) {
    return run(root, activeVersion, currentApp, mirrorBase, null, null, null);
  }

  /**
   * Builds the manifest's version in tmp-<N> and renames it to v<N> when it is newer
   * than activeVersion.
   */
  public static Result run(File root, int activeVersion, int currentApp, String mirrorBase,
      File assetDir, Listener on, Net net) {
    // JSONException and any other RuntimeException end in the final catch, which reports a hard
    // "fail".
    try {
      // The manifest: if it cannot be fetched the result is transient; a manifest that
      // requires a newer app is a real fail.
      long nonce = System.currentTimeMillis();
      // One timestamp nonce is appended as t= to the manifest URL and to every file URL in this
      // run.
      byte[] mb;
      try {
        mb = getSmall(mirrorBase + "app-content.json?t=" + nonce);
      } catch (IOException e) {
        // A manifest fetch is transient only for IOException. The "too big" Exception from
        // getSmall is not caught here.
        if (net != null && !net.online()) {
          return transient_("لا يوجد اتصال بالإنترنت حاليًا. سيُستكمل التحديث عند عودة الاتصال، أو اضغط تحديث مجددًا.");
        }
        return transient_("تعذر الوصول إلى الخادم الآن رغم وجود الإنترنت. اضغط تحديث لإعادة المحاولة، وما نُزّل سابقًا لن يُعاد.");
      }
      JSONObject m = new JSONObject(new String(mb, "UTF-8"));
      int targetVersion = m.getInt("version");
      // A missing minApp defaults to 0, so it never blocks.
      int minApp = m.optInt("minApp", 0);
      if (minApp > currentApp) {
        return res("fail", "هذا المحتوى يحتاج نسخة أحدث من التطبيق نفسه. نزّل ملف التطبيق الجديد من الموقع.");
      }
      // Example: with activeVersion 3, a manifest version of 3 or 2 both return "same".
      if (targetVersion <= activeVersion) {
        return res("same", "المحتوى محدّث بالفعل.");
      }
      JSONArray files = m.getJSONArray("files");
      // An empty list and lists over 500 entries are both rejected before anything on disk
      // changes.
      if (files.length() == 0 || files.length() > 500) {
        return res("fail", "قائمة الملفات غير صالحة. المحتوى الحالي لم يتغير.");
      }

      root.mkdirs();
      // tmp-* builds of other versions are swept; v<N> directories are left alone.
      File[] old = root.listFiles();
      // Example: with target 7, tmp-5 and tmp-6 are removed and tmp-7 is kept so its files can be
      // resumed.
      if (old != null) for (File f : old) {
        if (f.getName().startsWith("tmp-") && !f.getName().equals("tmp-" + targetVersion)) rm(f);
      }
      File tmpVersion = new File(root, "tmp-" + targetVersion);
      tmpVersion.mkdirs();

      int total = files.length();
      boolean hasIndex = false;
      // The files, each retried up to TRIES times; a file that still fails defers the
      // whole update as a transient failure, keeping what was already downloaded.
      for (int i = 0; i < total; i++) {
        JSONObject fo = files.getJSONObject(i);
        String path = fo.getString("path");
        String rel = fo.getString("url");
        long size = fo.getLong("size");
        String sha = fo.getString("sha256");

        // Only letters, digits, '.', '_', '/' and '-' are allowed. Any "..", and a path with a
        // leading slash, is rejected, and the whole update fails at that entry.
        if (!path.matches("[A-Za-z0-9._/-]+") || !rel.matches("[A-Za-z0-9._/-]+")
            || path.contains("..") || rel.contains("..") || path.startsWith("/"))
          return res("fail", "اسم ملف غير صالح. المحتوى الحالي لم يتغير.");
        File dest = new File(tmpVersion, path);
        dest.getParentFile().mkdirs();
        if (on != null) on.progress(i, total, path, 0, size);

        // A file already staged by an earlier run is re-hashed and kept, which is how an
        // interrupted update resumes without downloading it again.
        boolean ok = dest.isFile() && dest.length() == size && sha256File(dest).equalsIgnoreCase(sha);
        // The copy is taken only when the asset matches both size and sha256 at the same relative
        // path.
        if (!ok && assetDir != null) { // reuse a verified same-path file from assetDir
          File src = new File(assetDir, path);
          if (src.isFile() && src.length() == size && sha256File(src).equalsIgnoreCase(sha)) {
            try (FileInputStream fs = new FileInputStream(src);
                FileOutputStream fd = new FileOutputStream(dest)) {
              byte[] cb = new byte[32768];
              int cn;
              while ((cn = fs.read(cb)) > 0) fd.write(cb, 0, cn);
            }
            ok = true;
          }
        }
        if (!ok) {
          // The .part sits beside its destination inside tmp-<N>. It survives transient failures
          // because the staging directory is not swept for the current target.
          File part = new File(tmpVersion, path + ".part");
          IOException lastErr = null;
          // ok also ends the loop early once the file has been promoted.
          for (int a = 0; a < TRIES && !ok; a++) {
            try {
              fetch(mirrorBase + rel + "?t=" + nonce, part, size, path, i, total, on);
              // Only an exact size + sha256 match is promoted; an oversized or
              // mismatched part is discarded, a short one is resumed on the next try.
              if (part.length() >= size && (part.length() != size || !sha256File(part).equalsIgnoreCase(sha))) {
                part.delete();
                throw new IOException("integrity " + path);
              }
              // Only a short part reaches this check. It is kept, so the next try or run resumes
              // it with Range.
              if (part.length() != size) throw new IOException("short " + part.length());
              dest.delete();
              if (!part.renameTo(dest)) throw new Exception("rename file");
              ok = true;
            } catch (IOException e) {
              lastErr = e;
            }
            // The sleep applies to both integrity and short failures, but not after the last
            // attempt.
            if (!ok && a < TRIES - 1) sleep(1000 * (a + 1));
          }
          if (!ok) {
            // Only the final attempt's error decides the outcome. An integrity failure followed by
            // a short read still gives a transient result. A null message becomes "null" and
            // counts as transient.
            if (String.valueOf(lastErr == null ? "" : lastErr.getMessage()).startsWith("integrity"))
              return res("fail", "فشل التحقق من سلامة الملفات. المحتوى الحالي لم يتغير.");
            // Partials are kept (.part) so the next attempt continues from these bytes.
            if (net != null && !net.online())
              return transient_("انقطع الاتصال بالإنترنت أثناء التحديث. سيُستكمل من حيث توقف عند عودته.");
            return transient_("تعذر إكمال التحميل الآن. المحتوى الحالي لم يتغير، وسيُستكمل من حيث توقف عند المحاولة القادمة.");
          }
        }
        // Reports the file as complete whichever of the three routes supplied it.
        if (on != null) on.progress(i + 1, total, path, size, size);
        if (path.equals("index.html")) hasIndex = true;
      }

      // A build is complete only with an index.html.
      if (!hasIndex) throw new Exception("no index");

      // Only after every entry is verified is anything outside tmp-<N> touched.
      String dirName = "v" + targetVersion;
      File finalDir = new File(root, dirName);
      // Replace any leftover of the same version, then promote tmp-<N> to v<N>.
      rm(finalDir);
      // A rename failure lands in the generic catch as "fail".
      if (!tmpVersion.renameTo(finalDir)) throw new Exception("rename");
      Result r = res("ok", "تم التحديث إلى نسخة المحتوى " + targetVersion + ". سيُعاد فتح الصفحة الآن.");
      r.version = targetVersion;
      r.dir = finalDir.getName();
      return r;
    } catch (InterruptedException e) {
      // Interruption can come from any backoff sleep, and all staged files and parts stay in
      // place.
      return transient_("توقف التحديث. سيُستكمل من حيث توقف.");
    } catch (Exception e) {
      // Any other failure leaves the existing v<N> directories untouched.
      return res("fail", "تعذر التحديث. المحتوى الحالي لم يتغير.");
    }
  }

  // Standalone harness (live test against a host).
  // Usage: java Updater <root> <activeVersion> <currentApp> <mirrorBase> [assetDir]
  public static void main(String[] a) throws Exception {
    // An empty fifth argument is treated the same as leaving it out.
    File assetDir = (a.length > 4 && !a[4].isEmpty()) ? new File(a[4]) : null;
    // The Net lambda always returns true, so the harness only ever shows the online variants of
    // the transient messages.
    Result r = run(new File(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]), a[3], assetDir,
        (idx, total, cur, done, size) -> System.out.println("  progress " + idx + "/" + total + " " + cur + " " + done + "/" + size),
        () -> true);
    // For results other than "ok", version prints 0 and dir prints null.
    System.out.println(r.status + " | " + r.msg + " | " + r.version + " | " + r.dir + " | retry=" + r.retry);
  }
}
