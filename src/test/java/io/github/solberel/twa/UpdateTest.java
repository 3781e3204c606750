/*
 * Tests content updates through the page bridge and the app-version check. update runs in the
 * background, and updateState reports JSON with running, status, done, total, pending and ack;
 * settle polls it until running is false. Content comes from a routed Mirror whose
 * app-content.json gives a version and minApp, and the installed folder name is kept in the
 * content prefs. UpdateCheck and UpdateReceiver cover the six-hourly version alarm and its
 * notification.
 */
package io.github.solberel.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  final Application app = RuntimeEnvironment.getApplication();
  final NotificationManager nm = app.getSystemService(NotificationManager.class);

  /**
   * Polls every 20 ms, for at most 1000 rounds, until running is false, then returns the final
   * state.
   */
  JSONObject settle(MainActivity.Bridge br) throws Exception {
    for (int i = 0; i < 1000 && new JSONObject(br.updateState()).getBoolean("running"); i++) Thread.sleep(20);
    return new JSONObject(br.updateState());
  }

  @Test public void pageUpdateInstallsTheNewContent() throws Exception {
    // The stale v20 folder must be removed, leaving only v27 under content.
    new File(app.getFilesDir(), "content/v20").mkdirs();
    try (Mirror m = new Mirror().content(27, 17, "index.html", "<h1>27</h1>").route()) {
      Page p = new Page(null);
      MainActivity.Bridge br = p.bridge();
      br.update();
      JSONObject st = settle(br);
      assertEquals("ok", st.getString("status"));
      assertEquals(1, st.getInt("done"));
      assertEquals(1, st.getInt("total"));
      // ack and pending stay false until ackUpdate; ackUpdate sets ack without changing the
      // status.
      assertFalse(st.getBoolean("ack") || st.getBoolean("pending"));
      assertEquals("v27", app.getSharedPreferences("content", 0).getString("dir", ""));
      assertArrayEquals(new String[] {"v27"}, new File(app.getFilesDir(), "content").list());
      assertEquals(27, br.contentVersion());
      // The page now serves the new index.html through the WebView client.
      assertEquals("<h1>27</h1>", p.body("https://appassets.androidplatform.net/index.html"));
      br.ackUpdate();
      st = new JSONObject(br.updateState());
      assertTrue(st.getBoolean("ack"));
      assertEquals("ok", st.getString("status"));
    }
  }

  @Test public void failedUpdateStaysPendingOnlyWhenItMayBeRetried() throws Exception {
    MainActivity.Bridge br = new Page(null).bridge();
    // With no mirror routed, the fetch fails at once, and the failure is marked pending for a
    // retry.
    br.update();
    JSONObject st = settle(br);
    assertEquals("fail", st.getString("status"));
    assertTrue(st.getBoolean("pending"));
    // minApp 99 is above the app's version, so the failure is not pending and the content version
    // stays 26.
    try (Mirror m = new Mirror().content(27, 99, "index.html", "i").route()) {
      br.update();
      assertFalse(settle(br).getBoolean("pending"));
      assertEquals(26, br.contentVersion());
    }
  }

  @Test public void resumeRetriesAPendingUpdateThreeTimesPerActivity() throws Exception {
    try (Mirror m = new Mirror().content(26, 17, "index.html", "i").route()) {
      Page p = new Page(null);
      // Four resumes with pending set reach the server only three times.
      for (int i = 0; i < 4; i++) {
        app.getSharedPreferences("upd", 0).edit().putBoolean("pending", true).commit();
        p.ctl.pause().resume();
        settle(p.bridge());
      }
      assertEquals(3, m.asked("app-content.json"));
      p.bridge().update();                                 // a manual update resets the count
      settle(p.bridge());
      var cm = shadowOf(app.getSystemService(android.net.ConnectivityManager.class));
      var online = app.getSystemService(android.net.ConnectivityManager.class).getActiveNetworkInfo();
      // The null-network resume makes no request, while the online one does. That gives 3 + 1
      // manual + 1 = 5 manifest requests.
      for (android.net.NetworkInfo net : new android.net.NetworkInfo[] {null, online}) {
        cm.setActiveNetworkInfo(net);
        app.getSharedPreferences("upd", 0).edit().putBoolean("pending", true).commit();
        p.ctl.pause().resume();
        settle(p.bridge());
      }
      assertEquals(5, m.asked("app-content.json"));
    }
  }

  /**
   * Scheduling twice leaves a single alarm: RTC_WAKEUP, repeating every 6 hours, first firing
   * about 15 minutes from now.
   */
  @Test public void versionCheckIsArmedEverySixHours() {
    UpdateCheck.schedule(app);
    UpdateCheck.schedule(app);
    List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    assertEquals(1, alarms.size());
    ScheduledAlarm a = alarms.get(0);
    assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
    assertEquals(6 * 3600_000L, a.getIntervalMs());
    assertEquals(15 * 60_000L, a.getTriggerAtMs() - System.currentTimeMillis(), 1000);
    assertEquals(UpdateReceiver.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
  }

  void serve(Mirror m, String json) throws Exception { m.files.put("app-version.json", json.getBytes()); }

  /**
   * versionCode 18 is newer than the app, so notification 9001 is posted on the updates channel,
   * opening the given URL. A second check posts nothing.
   */
  @Test public void newerAppVersionIsAnnouncedOnce() throws Exception {
    try (Mirror m = new Mirror().route()) {
      serve(m, "{\"versionCode\":18,\"versionName\":\"1.7\",\"url\":\"https://example.com/app.apk\"}");
      app.sendBroadcast(new Intent(app, UpdateReceiver.class));
      shadowOf(Looper.getMainLooper()).idle();
      for (int i = 0; i < 500 && shadowOf(nm).size() == 0; i++) Thread.sleep(20);
      Notification n = shadowOf(nm).getNotification(9001);
      assertEquals("updates", n.getChannelId());
      assertEquals("https://example.com/app.apk", shadowOf(n.contentIntent).getSavedIntent().getDataString());
      assertTrue(Scheduler.prefs(app).contains("last"));     // Scheduler.fire ran first
      nm.cancelAll();
      UpdateReceiver.check(app);
      assertEquals(0, shadowOf(nm).size());
    }
  }

  /**
   * Same version 17, a missing url, and a missing file all post nothing. With the mirror closed,
   * check throws IOException.
   */
  @Test public void noAnnouncementForSameVersionNoUrlOrNoAnswer() throws Exception {
    try (Mirror m = new Mirror().route()) {
      for (String json : new String[] {"{\"versionCode\":17,\"url\":\"u\"}", "{\"versionCode\":19}"}) {
        serve(m, json);
        UpdateReceiver.check(app);
      }
      m.files.clear();
      UpdateReceiver.check(app);
    }
    try { UpdateReceiver.check(app); fail(); } catch (java.io.IOException offline) {}
    assertEquals(0, shadowOf(nm).size());
  }
}
