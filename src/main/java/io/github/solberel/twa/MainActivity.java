/*
 * Hosts the app's web interface in one WebView and links it to Android features. Pages load from a
 * fixed virtual host, and ContentHandler serves them from a downloaded content directory recorded
 * in the "content" preferences, or from bundled assets when there is none. startUpdate runs
 * updates on a worker thread. The worker writes live progress into static volatile fields and the
 * final outcome into the "upd" preferences, which the page polls through updateState() and clears
 * with ackUpdate(). Bridge exposes updates, ads, notifications, alarms and adhan playback to
 * JavaScript, and onResume retries a pending automatic update at most three times per activity
 * instance.
 */
package io.github.solberel.twa;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import java.io.File;

public class MainActivity extends Activity {
  /**
   * Requests to this host are answered locally by the asset loader; shouldOverrideUrlLoading keeps
   * navigation on it inside the WebView and sends every other host to an external app.
   */
  private static final String HOST = "appassets.androidplatform.net";
  private WebView web;

  // ── حالة التحديث الجاري ─────
  // الحالة عامّة (static volatile): يقرؤها JS عبر updateState().
  private static volatile boolean updRunning = false;
  /**
   * The progress callback passed to Updater.run writes these values, and startUpdate resets them
   * to zero or empty before each run.
   */
  private static volatile int updDone = 0, updTotal = 0;
  private static volatile String updName = "";
  private static volatile long updGot = 0, updSize = 0;

private Ads ads;

// ── إذن الموقع ───────────────────────────────────────────
private android.webkit.GeolocationPermissions.Callback geoCb;
private String geoOrigin;

private boolean hasLoc(){
// Either permission counts, so granting only approximate location still lets the page use
// geolocation.
return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED
|| checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED;
}

// ── محتوى محدّث مُحمَّل محليّاً (أو لا)
private File contentDir() {
// Returns null unless a directory name is stored and filesDir/content/<name>/index.html exists as
// a regular file, so an update without an index page never replaces the bundled content.
android.content.SharedPreferences p = getSharedPreferences("content", 0);
String d = p.getString("dir", null);
if (d == null) return null;
File dir = new File(new File(getFilesDir(), "content"), d);
if (!new File(dir, "index.html").isFile()) return null;
return dir;
}

// نسخة ما نعرضه الآن (المحلي إن وُجد، وإلا المُدمَج = 26)
private int curContentVer() {
  // Reports 26 whenever no usable local directory exists, even if a "ver" is stored, so the
  // reported version always matches what is actually served.
  if (contentDir() == null) return 26;
  return getSharedPreferences("content", 0).getInt("ver", 26);
}

// إتاحة الشبكة (للتحديث التلقائي)؛ عند تعذّر الفحص نفترض الاتصال
private boolean online() {
  // Any failure while checking counts as online, so a broken connectivity query never blocks
  // updates.
  try {
    android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
    return ni != null && ni.isConnected();
  } catch (Throwable e) { return true; }
}

// التحديث في worker (لا UI إطلاقاً). يعود فوراً؛ النتيجة النهائية تُكتب في
// SharedPreferences "upd" (بما فيها pending/ack) ليقرأها JS لجدولة/إظهار "جاهز".
private int autoTries = 0;

  /**
   * Synchronized together with the updRunning check, so a bridge call and onResume cannot both
   * start a run. The method returns at once and all the work happens on the thread below.
   */
  private synchronized void startUpdate(final boolean manual) {
    if (updRunning) return;                       // تحديث واحد فقط في كل مرة (يدوي/تلقائي)
    if (manual) autoTries = 0;                    // يدوي يصفّر عدّاد المحاولات
    updRunning = true;
    updDone = 0; updTotal = 0; updName = ""; updGot = 0; updSize = 0;
    final android.content.SharedPreferences up = getSharedPreferences("upd", 0);
    // Pending is set before any work starts, so if the process dies mid-update, the flag survives
    // and a later onResume retries. ack=true hides the previous result while this run is in
    // progress.
    up.edit().putBoolean("pending", true).putString("status", "running")
      .putString("msg", "").putBoolean("ack", true).apply();
    // The worker uses the application context for system services, so the wake lock does not
    // depend on this activity.
    final android.content.Context appCtx = getApplicationContext();
    new Thread(() -> {
      // قفل جزئي (عشر دقائق كحدّ أقصى) حتى لا يتوقف التحديث عند نوم الجهاز
      android.os.PowerManager.WakeLock wl = null;
      try { wl = ((android.os.PowerManager) appCtx.getSystemService(POWER_SERVICE))
              .newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "tawba:update");
            // The timeout is 10*60*1000 = 600000 ms, so the lock releases itself after ten minutes
            // even if the release below never runs.
            wl.acquire(10*60*1000L);
      } catch (Throwable ignored) {}
      Updater.Result res = null;
      try {
        File base = new File(getFilesDir(), "content");
        File live = contentDir();
        // Passes the content root, the version now displayed, the live directory, a callback that
        // copies five progress values into the static fields, and a connectivity check that
        // Updater can call.
        res = Updater.run(base, curContentVer(), 17,
          "https://updates.example/", live, (dn, tt, nm, g, sz) -> {
            updDone = dn; updTotal = tt; updName = nm; updGot = g; updSize = sz;
          },
          () -> online());
        // The new directory and version are committed synchronously before siblings are deleted,
        // so contentDir never points at a removed folder. Every other entry under base, including
        // the previous live directory, is then removed.
        if (res.status.equals("ok")) {
          getSharedPreferences("content", 0).edit()
            .putString("dir", res.dir).putInt("ver", res.version).commit();
          // listFiles returns null when base does not exist, so the cleanup is skipped in that
          // case.
          File[] kids = base.listFiles();
          if (kids != null) for (File k : kids) if (!k.getName().equals(res.dir)) Updater.rm(k);
        }
      } catch (Throwable e) {
        // An exception anywhere, including inside Updater.run, becomes a fail result with
        // retry=false, which clears pending and stops automatic retries.
        res = new Updater.Result(); res.status = "fail";
        res.msg = "تعذر التحديث. المحتوى الحالي لم يتغير."; res.retry = false;
      }
      // آخر شيء: ننشر النتيجة مع ack=false ليعرضها JS
      up.edit().putString("status", res.status).putString("msg", res.msg)
        .putBoolean("ack", false).putBoolean("pending", res.retry).commit();
      updRunning = false;
      try { if (wl != null && wl.isHeld()) wl.release(); } catch (Throwable ignored) {}
    }).start();
  }

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);

    // 0) ترحيل عند اختلاف نسخة الكود: ننقّي محتوى التحديث القديم ومفاتيحه،
    //    حتى لا يبقى من نسخة قديمة محدّثة ما يعترض الجديد. (مرة واحدة عند أول فتحة بعد التحديث)
    android.content.SharedPreferences cp0 = getSharedPreferences("content", 0);
    // When the stored value differs from 17, every key in "content" is cleared, including dir, ver
    // and notifAsked. The app then serves bundled content and may ask for notifications once more.
    if (cp0.getInt("app", 0) != 17)
      cp0.edit().clear().putInt("app", 17).apply();

    // 1) تهيئة الدفع الفوري (OneSignal) — فشلها لا يكسر التطبيق.
    try { com.onesignal.OneSignal.initWithContext(this, "YOUR_ONESIGNAL_APP_ID"); }
    catch (Throwable t) {}
    // طلب الإشعارات مرة واحدة فقط وبعد الظهور (لا فور الفتح)
    if (Build.VERSION.SDK_INT >= 33) {
      // notifAsked is saved before the delayed request, so the prompt is scheduled at most once
      // even if the activity is recreated within the 2500 ms delay.
      android.content.SharedPreferences sp = getSharedPreferences("content", 0);
      if (!sp.getBoolean("notifAsked", false)
          && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        sp.edit().putBoolean("notifAsked", true).apply();
        final android.os.Handler h = new android.os.Handler(getMainLooper());
        // Uses request code 2, which onRequestPermissionsResult does not act on.
        h.postDelayed(() -> requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 2), 2500);
      }
    }
    // 2) قنوات الإشعارات المحلية
    Scheduler.channels(this);
    // 2ب) جدولة فحص دوري للتحديث التلقائي
    UpdateCheck.schedule(this);

    // 3) بناء الواجهة
    web = new WebView(this);
    web.setBackgroundColor(android.graphics.Color.parseColor("#0A0907"));
    android.widget.FrameLayout root = new android.widget.FrameLayout(this);
    root.addView(web, new android.widget.FrameLayout.LayoutParams(
        android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT));

    setContentView(root);
    ads = new Ads(this, root);

    // 4) مسار المحتوى: المحلي المحدّث إن وُجد، وإلا المُدمَج
    final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
        .setDomain(HOST)
        .addPathHandler("/", new ContentHandler(new WebViewAssetLoader.AssetsPathHandler(this)))
        .build();

    // With file and content access off, local files reach the page only through the asset loader
    // on HOST.
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setGeolocationEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);

    // جسر أندرويد (كل ما يعتمد على النظام يمر من هنا)
    web.addJavascriptInterface(new Bridge(), "AndroidApp");

    web.setWebChromeClient(new WebChromeClient() {
  @Override
  public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback cb){
    // Passing retain=false means WebView keeps no decision, so each later prompt is checked
    // against the current permission state.
    if (hasLoc()) cb.invoke(origin, true, false);
    else { geoCb=cb; geoOrigin=origin;
      // Only the most recent callback is kept, and it is answered once the user responds to
      // request code 1.
      requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                       android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1); }
  }
});

    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        // The loader returns null for URLs outside HOST, so WebView fetches those from the network
        // as usual.
        return loader.shouldInterceptRequest(r.getUrl());
      }
      @Override
      public void onPageStarted(WebView v, String url, android.graphics.Bitmap fav){
        super.onPageStarted(v, url, fav);
        // Ads are hidden whenever any page load starts.
        if (ads != null) ads.hide();                 // أخفِ الإعلان فور أي تنقّل
      }
      @Override
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        // Returning false lets WebView load local pages itself. Any other URL goes to ACTION_VIEW;
        // if no app can handle it, the exception is ignored and the link does nothing.
        if (HOST.equals(u.getHost())) return false; // محلي يبقى في الويب
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) {}
        return true; // استضافة خارجية → متصفّح خارجي
      }
    });

    // Downloads are handed to DownloadManager and saved under public Downloads with a name guessed
    // from the URL and headers. Any failure is ignored silently.
    web.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
      try {
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        String fname = URLUtil.guessFileName(url, contentDisposition, mimetype);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        req.setTitle(fname);
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fname);
        dm.enqueue(req);
      } catch (Exception ex) {}
    });

    // After recreation, the saved WebView history is restored instead of reloading the start page.
    if (b != null) { web.restoreState(b); }
    else           { web.loadUrl("https://" + HOST + "/index.html"); }
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] perms, int[] grants){
    super.onRequestPermissionsResult(code, perms, grants);
    // Only request code 1 is handled. The answer comes from hasLoc rather than the grants array,
    // and the callback is cleared so it is never invoked twice.
    if (code==1 && geoCb!=null){
      geoCb.invoke(geoOrigin, hasLoc(), false);
      geoCb=null;
    }
  }

  @Override protected void onSaveInstanceState(Bundle b) {
    super.onSaveInstanceState(b);
    // Pairs with restoreState in onCreate.
    web.saveState(b);
  }

  // زر الرجوع يعود داخل الصفحة (ويُقفل التطبيق عند الأصل فقط)
  @Override public void onBackPressed() {
    if (web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  @Override protected void onPause() {
    super.onPause();
    web.onPause();
    if (ads != null) ads.pause();
  }

  @Override protected void onResume() {
    super.onResume();
    web.onResume();
    if (ads != null) ads.resume();
    // التحديث التلقائي: عند العودة للأمام وضمن الحدّ (3 محاولات)
    try {
      android.content.SharedPreferences up = getSharedPreferences("upd", 0);
      // updRunning is checked first so a try is not counted while a run is active. After three
      // automatic starts in this instance, nothing more runs until a manual update resets
      // autoTries or the activity is recreated.
      if (!updRunning && up.getBoolean("pending", false) && autoTries < 3 && online()) {
        autoTries++;
        startUpdate(false);
      }
    } catch (Throwable e) {}
  }

  // ── محتوى بالإصدار: يخدم من ملفّات محدّثة إن وُجدت (بديل المُدمَج عند الغياب) ─
  private class ContentHandler implements WebViewAssetLoader.PathHandler {
    private final WebViewAssetLoader.PathHandler fallback;
    ContentHandler(WebViewAssetLoader.PathHandler f){ fallback = f; }
    /**
     * Returns the stored file only if a local directory exists, the path uses only letters,
     * digits, '.', '_', '/' and '-', and contains no "..". Missing files and any exception fall
     * through to bundled assets.
     */
    @Override public WebResourceResponse handle(String path) {
      try {
        File dir = contentDir();
        if (dir != null && path.matches("[A-Za-z0-9._/-]+") && !path.contains("..")) {
          File f = new File(dir, path);
          if (f.isFile()) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(path);
            String mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            // Fixed types override the platform map. For example, "app.webmanifest" becomes
            // application/manifest+json, and an unknown extension becomes
            // application/octet-stream.
            if (path.endsWith(".html")) mt = "text/html";
            if (path.endsWith(".webmanifest")) mt = "application/manifest+json";
            if (mt == null) mt = "application/octet-stream";
            return new WebResourceResponse(mt, mt.startsWith("text/") ? "utf-8" : null,
                   new java.io.FileInputStream(f));
          }
        }
      } catch (Exception e) {}
      return fallback.handle(path);
    }
  }

  // ── جسر يستدعيه JavaScript عبر window.AndroidApp ────────
  public class Bridge {
    // نسخة المحتوى المعروض فعلاً (تستبدل الثابت المُدمَج عند وجود تحديث محلي)
    @JavascriptInterface public int contentVersion(){ return curContentVer(); }
    @JavascriptInterface public String appVersion(){ return "1.6.4"; }

    // إعلانات: تفعيل/إخفاء + تموضع شريحة من الويب
    @JavascriptInterface public void adsEnable(boolean on){ if (ads != null) ads.enable(on); }
    /**
     * key is not used; only the rectangle and the visibility are passed to Ads.
     */
    @JavascriptInterface public void adSlot(String key, float l, float t, float w, float h, boolean vis){
      if (ads != null) ads.slot(l, t, w, h, vis);
    }

    // ── التحديث ──
    // يبدأ التحديث في الخلفية ولا يعرض شيئاً. يقرأ JS النتيجة عبر updateState()
    // ويعرض "جاهز/فشل" بنفسه.
    @JavascriptInterface public void update() { startUpdate(true); }
    // حالة للويب (مع آخر خطوة وحجمها للحساب في JS)
    @JavascriptInterface public String updateState() {
      // Merges live progress from the static fields with the stored outcome. With no stored data,
      // ack defaults to true and pending to false, so a fresh install shows no result. Any JSON
      // error returns "{}".
      try {
        android.content.SharedPreferences up = getSharedPreferences("upd", 0);
        org.json.JSONObject o = new org.json.JSONObject();
        o.put("running", updRunning);
        o.put("done", updDone); o.put("total", updTotal); o.put("name", updName);
        o.put("got", updGot); o.put("size", updSize);
        o.put("status", up.getString("status", ""));
        o.put("msg", up.getString("msg", ""));
        o.put("ack", up.getBoolean("ack", true));
        o.put("pending", up.getBoolean("pending", false));
        return o.toString();
      } catch (Exception e) { return "{}"; }
    }
    @JavascriptInterface public void ackUpdate() {
      // Changes only ack; pending keeps whatever value the last run set.
      getSharedPreferences("upd", 0).edit().putBoolean("ack", true).apply();
    }
    @JavascriptInterface public void sync(String json) {
      // The JSON string is passed to Scheduler.store unchanged.
      Scheduler.store(MainActivity.this, json);
    }
    // يطلب إذن الإشعارات صراحة عند طلب الويب.
    @JavascriptInterface public void askNotif() {
      // The request is posted with runOnUiThread because bridge methods run on a WebView
      // background thread.
      if (Build.VERSION.SDK_INT >= 33
          && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        runOnUiThread(() -> requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 2));
    }
    // هل الإشعارات ممنوحة؟ (إذن النظام + تفعيل المستخدم)
    @JavascriptInterface public boolean notifOk() {
      // Below API 33 there is no runtime permission, so only the app-level notification setting
      // decides the result.
      if (Build.VERSION.SDK_INT >= 33
          && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        return false;
      return ((android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }
    // هل إذن المنبّهات الدقيقة ممنوح؟
    @JavascriptInterface public boolean exactOk() { return Scheduler.exactOk(MainActivity.this); }
    // تشغيل تجريبي للأذان المختار
    @JavascriptInterface public void testAdhan(int id){ AdhanPlayer.play(MainActivity.this, AdhanPlayer.resFor(id)); }
    // يُوقف تشغيل أيّ أذان
    @JavascriptInterface public void stopAdhan(){ AdhanPlayer.stop(); }
    @JavascriptInterface public void test() {
      Scheduler.Ev e = new Scheduler.Ev();
      // Fills an event with the current time and fixed values, then passes it straight to
      // Scheduler.notify, so the notification appears at once instead of being scheduled.
      e.t = System.currentTimeMillis(); e.k = "p"; e.n = "تجريبي";
      Scheduler.notify(MainActivity.this, e);
    }
    // Android 12+: يفتح شاشة النظام لمنح إذن المنبّهات الدقيقة.
    @JavascriptInterface public void openExactSettings() {
      try {
        // Does nothing below API 31, and any launch failure is ignored.
        if (Build.VERSION.SDK_INT >= 31)
          startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            Uri.parse("package:" + getPackageName())));
      } catch (Exception e) {}
    }
    // يفتح قائمة استثناءات البطارية، وإلا شاشة تفاصيل التطبيق.
    @JavascriptInterface public void openBatterySettings() {
      try { startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
      catch (Exception e) {
        // Used when the battery exemption list cannot be opened; a failure here is ignored too.
        try { startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            android.net.Uri.parse("package:" + getPackageName()))); } catch (Exception e2) {}
      }
    }
    /**
     * Returns the same 17 that onCreate checks for migration and passes to Updater.run.
     */
    @JavascriptInterface public int appCode(){ return 17; }
  }
}
