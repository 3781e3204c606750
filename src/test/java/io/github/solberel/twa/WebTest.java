/*
 * Robolectric tests that drive the main activity through a Page helper and check its behaviour
 * from outside: serving downloaded or bundled content under one local origin, routing links,
 * downloads and geolocation prompts, back navigation, restored state, the JavaScript bridge, the
 * first-run notification prompt and the ad banner. Every test starts from a fresh Page, and
 * content() seeds shared preferences and files before the Page is created, because the activity
 * reads them at start. The stubbed ad and consent libraries succeed at once, so ads become
 * possible as soon as the bridge enables them.
 */
package io.github.solberel.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The xhdpi qualifier fixes density at 2, which the banner offsets in
 * bannerFollowsTheSlotAndConsent depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class WebTest {
  /**
   * Only requests to this origin are answered from local content; any other host gets null from
   * Page.get.
   */
  static final String H = "https://appassets.androidplatform.net/";
  final Application app = RuntimeEnvironment.getApplication();

  /**
   * Records a downloaded content directory, its version and the app code in the "content"
   * preferences, then writes an index.html whose body is "downloaded". commit() writes
   * synchronously, so the next Page sees the values.
   */
  File content(String dir, int ver, int appCode) throws Exception {
    app.getSharedPreferences("content", 0).edit().putString("dir", dir).putInt("ver", ver).putInt("app", appCode).commit();
    File d = new File(app.getFilesDir(), "content/" + dir);
    d.mkdirs();
    Files.writeString(new File(d, "index.html").toPath(), "downloaded");
    return d;
  }

  @Test public void servesDownloadedContentBeforeTheBundledAssets() throws Exception {
    File d = content("v30", 30, 17);
    // Each extra file holds its own name, which covers the manifest and unknown-extension MIME
    // cases and the tilde case.
    for (String f : new String[] {"app.webmanifest", "x.bin", "a~b.html"}) Files.writeString(new File(d, f).toPath(), f);
    // A null Bundle means a fresh start with no saved state.
    Page p = new Page(null);
    assertEquals(30, p.bridge().contentVersion());
    assertEquals("downloaded", p.body(H + "index.html"));
    assertEquals("text/html", p.get(H + "index.html").getMimeType());
    assertEquals("application/manifest+json", p.get(H + "app.webmanifest").getMimeType());
    assertEquals("application/octet-stream", p.get(H + "x.bin").getMimeType());
    assertNull(p.body(H + "a~b.html"));                      // outside the allowed characters
    // A ".." segment is refused even though it would resolve to an existing file.
    assertNull(p.body(H + "a/../index.html"));
    assertNull(p.get("https://example.com/index.html"));
  }

  @Test public void contentOfAnotherAppCodeIsClearedOnStart() throws Exception {
    // App code 16 differs from the 17 the bridge reports, so the start-up check discards this
    // content.
    content("v30", 30, 16);
    Page p = new Page(null);
    // Once the content is discarded, the reported version is the bundled one, 26, and the bundled
    // page has an h1.
    assertEquals(26, p.bridge().contentVersion());
    assertNull(app.getSharedPreferences("content", 0).getString("dir", null));
    assertTrue(p.body(H + "index.html").contains("<h1>"));
  }

  @Test public void contentWithoutIndexCountsAsBundled() throws Exception {
    // Without index.html the downloaded directory is ignored and the bundled version 26 is
    // reported.
    new File(content("v30", 30, 17), "index.html").delete();
    assertEquals(26, new Page(null).bridge().contentVersion());
  }

  @Test public void linksLeaveTheWebViewUnlessLocal() {
    Page p = new Page(null);
    WebViewClient c = shadowOf(p.web).getWebViewClient();
    // false keeps a same-origin link inside the WebView, while true hands a foreign link to an
    // ACTION_VIEW intent.
    assertFalse(c.shouldOverrideUrlLoading(p.web, Page.req(H + "b.html")));
    assertTrue(c.shouldOverrideUrlLoading(p.web, Page.req("https://example.com/x")));
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("https://example.com/x", i.getDataString());
  }

  @Test public void downloadsGoToDownloadManager() {
    Page p = new Page(null);
    shadowOf(p.web).getDownloadListener().onDownloadStart("https://example.com/f/book.pdf", "ua", null, "application/pdf", 10);
    DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    assertEquals(1, shadowOf(dm).getRequestCount());
    var r = shadowOf(shadowOf(dm).getRequest(0));
    assertEquals("https://example.com/f/book.pdf", r.getUri().toString());
    // The title and the file name under Download both come from the last path segment of the URL.
    assertEquals("book.pdf", r.getTitle());
    assertTrue(r.getDestination().getPath().endsWith("Download/book.pdf"));
  }

  @Test public void geolocationFollowsTheLocationPermission() {
    Page p = new Page(null);
    List<Boolean> got = new ArrayList<>();
    GeolocationPermissions.Callback cb = (o, allow, retain) -> got.add(allow);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // With the permission already granted, the callback is answered at once with allow = true.
    shadowOf(p.web).getWebChromeClient().onGeolocationPermissionsShowPrompt(H, cb);
    assertEquals(List.of(true), got);
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    shadowOf(p.web).getWebChromeClient().onGeolocationPermissionsShowPrompt(H, cb);
    // When denied, the activity requests the permission with request code 1 and holds the
    // callback.
    assertEquals(1, shadowOf(p.act).getLastRequestedPermission().requestCode);
    // A result for request code 2 leaves the pending geolocation callback untouched.
    p.act.onRequestPermissionsResult(2, new String[0], new int[0]);
    assertEquals(1, got.size());
    p.act.onRequestPermissionsResult(1, new String[0], new int[0]);
    // The second code-1 result adds nothing, so a held callback is answered only once.
    p.act.onRequestPermissionsResult(1, new String[0], new int[0]);
    assertEquals(List.of(true, false), got);
  }

  @Test public void backWalksTheHistoryThenCloses() {
    Page p = new Page(null);
    shadowOf(p.web).setCanGoBack(true);
    p.act.onBackPressed();
    assertEquals(1, shadowOf(p.web).getGoBackInvocations());
    assertFalse(p.act.isFinishing());
    shadowOf(p.web).setCanGoBack(false);
    p.act.onBackPressed();
    assertTrue(p.act.isFinishing());
  }

  @Test public void savedStateIsRestoredInsteadOfLoadingTheStartPage() {
    Bundle b = new Bundle();
    new Page(null).ctl.saveInstanceState(b);
    // Restoring a saved Bundle leaves no URL loaded, so the start page is not requested again.
    assertNull(shadowOf(new Page(b).web).getLastLoadedUrl());
  }

  @Test public void bridgeReportsAndOpensSettings() {
    Page p = new Page(null);
    MainActivity.Bridge br = p.bridge();
    assertEquals("1.6.4", br.appVersion());
    assertEquals(17, br.appCode());
    assertFalse(br.notifOk());
    br.askNotif();
    assertEquals(2, shadowOf(p.act).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(br.notifOk());
    // notifOk needs both the permission and notifications enabled; turning notifications off makes
    // it false again.
    shadowOf(app.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
    assertFalse(br.notifOk());
    org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(false);
    assertFalse(br.exactOk());
    br.openExactSettings();
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, i.getAction());
    assertEquals("package:io.github.solberel.twa", i.getDataString());
    br.openBatterySettings();
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    // With activity checking on, only intents that resolve can start, and the battery screen has
    // no resolver here, so the bridge falls back to the app details screen.
    shadowOf(app).checkActivities(true);
    Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:io.github.solberel.twa"));
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, new ResolveInfo());
    br.openBatterySettings();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test public void notificationPermissionIsAskedOnceAfterFirstStart() {
    Page p = new Page(null);
    assertNull(shadowOf(p.act).getLastRequestedPermission());
    // The prompt fires only after a delay of up to 2.5 s on the main looper, and the notifAsked
    // flag keeps a second Page from asking again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(p.act).getLastRequestedPermission().requestedPermissions[0]);
    assertTrue(app.getSharedPreferences("content", 0).getBoolean("notifAsked", false));
    Page again = new Page(null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    assertNull(shadowOf(again.act).getLastRequestedPermission());
  }

  @Test public void bannerFollowsTheSlotAndConsent() throws Exception {
    Page p = new Page(null);
    MainActivity.Bridge br = p.bridge();
    br.adSlot("k", 10, 20, 360, 50, true);
    // Before adsEnable(true), the root holds only its first child and no banner is added.
    assertEquals(1, p.root.getChildCount());                  // not ready: no banner
    br.adsEnable(true);
    br.adSlot("k", 10, 20, 360, 50, true);
    View ad = p.root.getChildAt(1);
    assertEquals(View.VISIBLE, ad.getVisibility());
    assertEquals(60f, ad.getTranslationX(), 0);               // (10 + (360 - 320) / 2) × 2
    // Top offset is 20 × 2 = 40.
    assertEquals(40f, ad.getTranslationY(), 0);
    br.adSlot("k", 0, 20, 200, 50, true);
    // A 200-wide slot would give (0 + (200 − 320) / 2) × 2 = −120, yet the expected offset is 0.
    assertEquals(0f, ad.getTranslationX(), 0);
    br.adSlot("k", 0, 20, 360, 50, false);
    assertEquals(View.INVISIBLE, ad.getVisibility());
    br.adSlot("k", 0, 20, 360, 50, true);
    // A new page load hides the banner even though the last slot asked for it to be visible.
    shadowOf(p.web).getWebViewClient().onPageStarted(p.web, H, null);
    assertEquals(View.INVISIBLE, ad.getVisibility());
    // The stub AdView keeps its listener private, so reflection reads it in order to simulate load
    // failures.
    var f = AdView.class.getDeclaredField("listener");
    f.setAccessible(true);
    AdListener l = (AdListener) f.get(ad);
    // Each failure schedules a retry, and the expected delays are 1, 2, 4 and then 5 minutes, not
    // 8.
    for (long min : new long[] {1, 2, 4, 5}) {
      l.onAdFailedToLoad(new LoadAdError(3, "no fill", ""));
      // The last scheduled task time minus the current uptime gives the retry delay in
      // milliseconds.
      assertEquals(min * 60_000, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
    }
    br.adsEnable(false);
    // Turning ads off removes the banner view from the root.
    assertEquals(1, p.root.getChildCount());
  }
}
