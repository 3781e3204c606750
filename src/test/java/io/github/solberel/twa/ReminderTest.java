/*
 * Tests the reminder chain. The bridge's sync stores a JSON schedule in Scheduler prefs and arms
 * an alarm. AlarmReceiver notifies the events that fell due since the stored last time, and
 * Scheduler.notify picks the channel and adhan sound from the settings. AdhanPlayer keeps one
 * MediaPlayer and a wake lock, PrayerWidget renders the next prayer and arms its own tick alarm,
 * and boot re-arms all of these. Schedules are built relative to NOW in minutes, and alarmTo finds
 * an alarm by the class its PendingIntent targets.
 */
package io.github.solberel.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
  /**
   * NOW is fixed once for the class, so every event time is an exact minute offset from it.
   */
  static final long MIN = 60_000, NOW = System.currentTimeMillis();
  final Application app = RuntimeEnvironment.getApplication();
  final NotificationManager nm = app.getSystemService(NotificationManager.class);
  final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

  @Before public void players() {
    // Every MediaPlayer source reports a 60 000 ms duration and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(60_000, 0));
  }

  /**
   * Builds {"s":settings,"ev":[...]} from triples of (minute offset, kind, name), with the name
   * also stored as p. For example, (30L, "m", "b") gives t = NOW + 1 800 000. A null settings
   * argument leaves s out.
   */
  static String data(String s, Object... ev) {
    StringBuilder b = new StringBuilder("{" + (s == null ? "" : "\"s\":" + s + ",") + "\"ev\":[");
    for (int i = 0; i < ev.length; i += 3)
      b.append(i > 0 ? "," : "").append("{\"t\":").append(NOW + (long) ev[i] * MIN).append(",\"k\":\"")
          .append(ev[i + 1]).append("\",\"n\":\"").append(ev[i + 2]).append("\",\"p\":\"").append(ev[i + 2]).append("\"}");
    return b.append("]}").toString();
  }

  /**
   * Returns the first scheduled alarm whose PendingIntent targets class c, or null if there is
   * none.
   */
  ScheduledAlarm alarmTo(Class<?> c) {
    for (ScheduledAlarm a : alarms.getScheduledAlarms())
      if (c.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
    return null;
  }

  /**
   * Reads AdhanPlayer's static mp field by reflection; the tests expect null once playback is
   * released.
   */
  static MediaPlayer player() throws Exception {
    var f = AdhanPlayer.class.getDeclaredField("mp");
    f.setAccessible(true);
    return (MediaPlayer) f.get(null);
  }

  @Test public void syncStoresTheScheduleAndArmsTheNextEnabledEvent() {
    MainActivity.Bridge br = new Page(null).bridge();
    // Only p is enabled. The -5 event is past and the m event at 30 is disabled, so the alarm is
    // armed for the p event at 60.
    String json = data("{\"p\":true}", -5L, "p", "a", 30L, "m", "b", 60L, "p", "c", 90L, "p", "d");
    br.sync(json);
    assertEquals(json, Scheduler.prefs(app).getString("data", ""));
    assertTrue(Scheduler.prefs(app).getLong("last", 0) >= NOW);
    assertEquals(NOW + 60 * MIN, alarmTo(AlarmReceiver.class).getTriggerAtMs());
    // With exact alarms disallowed and last moved to NOW+70, sync keeps that later last and arms
    // the p event at 90.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    Scheduler.prefs(app).edit().putLong("last", NOW + 70 * MIN).commit();
    br.sync(json);
    assertEquals(NOW + 70 * MIN, Scheduler.prefs(app).getLong("last", 0));
    assertEquals(NOW + 90 * MIN, alarmTo(AlarmReceiver.class).getTriggerAtMs());
    // Prayers switched off, or no settings at all, leave no AlarmReceiver alarm.
    for (String off : new String[] {data("{\"p\":false}", 95L, "p", "e"), data(null, 95L, "p", "e")}) {
      br.sync(off);
      assertNull(alarmTo(AlarmReceiver.class));
    }
  }

  @Test public void alarmNotifiesDueEventsAndSkipsMissedOnes() {
    // last is an hour back. The old event, 20 minutes past, is skipped, while the events at -2, -1
    // and 0 notify. Each notification id is the event time in whole minutes, such as (NOW - 2 MIN)
    // / MIN for fajr. last then moves to NOW, and the alarm is armed for dhuhr at +30.
    Scheduler.prefs(app).edit().putString("data", data("{\"p\":true,\"m\":true,\"e\":true,\"adhan\":\"silent\"}",
        -20L, "p", "old", -2L, "p", "fajr", -1L, "m", "", 0L, "e", "", 30L, "p", "dhuhr")).putLong("last", NOW - 60 * MIN).commit();
    new AlarmReceiver().onReceive(app, new Intent());
    List<Notification> ns = shadowOf(nm).getAllNotifications();
    assertEquals(3, ns.size());
    Notification p = shadowOf(nm).getNotification((int) ((NOW - 2 * MIN) / MIN));
    assertEquals("prayer_silent", p.getChannelId());
    assertTrue(shadowOf(p).getContentTitle().toString().endsWith("fajr"));
    assertEquals(MainActivity.class.getName(), shadowOf(p.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals("أذكار الصباح", shadowOf(shadowOf(nm).getNotification((int) ((NOW - MIN) / MIN))).getContentTitle());
    assertEquals("adhkar", shadowOf(nm).getNotification((int) (NOW / MIN)).getChannelId());
    assertEquals(NOW, Scheduler.prefs(app).getLong("last", 0));
    assertEquals(NOW + 30 * MIN, alarmTo(AlarmReceiver.class).getTriggerAtMs());
  }

  /**
   * Stores settings with no events, then notifies a single asr prayer at NOW directly.
   */
  void prayer(String s) {
    Scheduler.prefs(app).edit().putString("data", data(s)).commit();
    Scheduler.Ev e = new Scheduler.Ev();
    e.t = NOW; e.k = "p"; e.n = "asr"; e.p = "asr";
    Scheduler.notify(app, e);
  }

  @Test public void prayerModeComesFromThePrayerThenTheSettings() throws Exception {
    // A per-prayer m of off for asr suppresses it. The same override on fajr leaves asr on the
    // global vibrate channel.
    prayer("{\"adhan\":\"vibrate\",\"adhanPer\":{\"asr\":{\"m\":\"off\"}}}");
    assertEquals(0, shadowOf(nm).size());
    prayer("{\"adhan\":\"vibrate\",\"adhanPer\":{\"fajr\":{\"m\":\"off\"}}}");
    assertEquals("prayer_vibrate", shadowOf(nm).getNotification((int) (NOW / MIN)).getChannelId());
    // The per-prayer z of 2 for asr wins over the global muz of 3, so adhan2 plays under an
    // ongoing notification on the adhan channel.
    prayer("{\"muz\":3,\"adhanPer\":{\"asr\":{\"z\":2}}}");
    assertEquals(R.raw.adhan2, shadowOf(player()).getSourceResId());
    Notification n = shadowOf(nm).getNotification(AdhanPlayer.NOTIF_ID);
    assertEquals("adhan", n.getChannelId());
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    prayer("{\"adhan\":\"loud\",\"muz\":3}");
    assertEquals(R.raw.adhan3, shadowOf(player()).getSourceResId());
    // The notification's first action takes effect once the main looper runs it: the player is
    // released and the notification is removed.
    n.actions[0].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(player());
    assertNull(shadowOf(nm).getNotification(AdhanPlayer.NOTIF_ID));
  }

  @Test public void adhanPlaysOnTheAlarmStreamAndReleasesWhenDone() throws Exception {
    MainActivity.Bridge br = new Page(null).bridge();
    // testAdhan(9) plays adhan1 on the alarm usage and holds a wake lock.
    br.testAdhan(9);
    MediaPlayer first = player();
    assertEquals(R.raw.adhan1, shadowOf(first).getSourceResId());
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
    assertEquals(android.media.AudioAttributes.USAGE_ALARM, shadowOf(first).getAudioAttributes().getUsage());
    PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
    assertTrue(wl.isHeld());
    // Starting a second adhan ends the first player and releases its wake lock.
    br.testAdhan(2);
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    assertFalse(wl.isHeld());
    // Completion and error both release the player, and the wake lock is no longer held.
    shadowOf(player()).invokeCompletionListener();
    assertNull(player());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    br.testAdhan(3);
    shadowOf(player()).invokeErrorListener(1, 0);
    assertNull(player());
    br.testAdhan(3);
    br.stopAdhan();
    assertNull(player());
  }

  @Test public void testNotificationFollowsTheSettings() {
    // The silent adhan setting puts the test notification on the prayer_silent channel.
    Scheduler.prefs(app).edit().putString("data", data("{\"adhan\":\"silent\"}")).commit();
    new Page(null).bridge().test();
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    assertEquals("prayer_silent", n.getChannelId());
    assertTrue(shadowOf(n).getContentTitle().toString().endsWith("تجريبي"));
  }

  View widget(int id) {
    return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
  }

  String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

  @Test public void widgetShowsTheNextPrayer() {
    // dhuhr at +60 is the next prayer. The bar reads 500 (±2) with NOW halfway between a at -60
    // and dhuhr at +60.
    Scheduler.prefs(app).edit().putString("data", data(null, -60L, "p", "a", 30L, "m", "", 60L, "p", "dhuhr", 120L, "p", "asr")).commit();
    int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PrayerWidget.class, R.layout.widget_prayer);
    View v = widget(id);
    assertEquals("dhuhr", text(v, R.id.w_name));
    assertEquals(new SimpleDateFormat("hh:mm a", new Locale("ar")).format(new Date(NOW + 60 * MIN)), text(v, R.id.w_time));
    assertTrue(((Chronometer) v.findViewById(R.id.w_count)).isCountDown());
    assertEquals(500, ((ProgressBar) v.findViewById(R.id.w_bar)).getProgress(), 2);
    // With the only prayer 90 minutes away, a tick broadcast redraws the bar at 750.
    Scheduler.prefs(app).edit().putString("data", data(null, 90L, "p", "asr")).commit();
    app.sendBroadcast(new Intent(PrayerWidget.ACTION_TICK).setClass(app, PrayerWidget.class));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(750, ((ProgressBar) widget(id).findViewById(R.id.w_bar)).getProgress(), 2);
    // The tick alarm lands 500 ms past a minute boundary, within the next minute.
    long tick = alarmTo(PrayerWidget.class).getTriggerAtMs();
    assertEquals(500, tick % MIN);
    assertTrue(tick > System.currentTimeMillis() && tick <= System.currentTimeMillis() + MIN + 500);
    // With only past events, the widget shows its fallback text and an empty bar.
    Scheduler.prefs(app).edit().putString("data", data(null, -5L, "p", "a")).commit();
    PrayerWidget.refreshAll(app);
    assertEquals("افتح التطبيق", text(widget(id), R.id.w_name));
    assertEquals(0, ((ProgressBar) widget(id).findViewById(R.id.w_bar)).getProgress());
    widget(id).findViewById(R.id.w_root).performClick();
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    // Disabling the last widget cancels the tick alarm.
    new PrayerWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    assertNull(alarmTo(PrayerWidget.class));
  }

  @Test public void bootFiresDueEventsAndRearmsEverything() {
    Scheduler.prefs(app).edit().putString("data", data("{\"m\":true}", 0L, "m", "", 30L, "m", "")).putLong("last", NOW - MIN).commit();
    int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PrayerWidget.class, R.layout.widget_prayer);
    // createWidget armed a tick alarm; cancelling it first shows that boot itself re-arms the
    // widget.
    app.getSystemService(AlarmManager.class).cancel(PrayerWidget.tickIntent(app));   // armed by createWidget
    assertNull(alarmTo(PrayerWidget.class));
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    // Only the m event at 0 is due. The widget shows the fallback text because the schedule holds
    // no p events.
    assertEquals(1, shadowOf(nm).size());
    assertNotNull(alarmTo(AlarmReceiver.class));
    assertNotNull(alarmTo(PrayerWidget.class));
    assertNotNull(alarmTo(UpdateReceiver.class));
    assertEquals("افتح التطبيق", text(widget(id), R.id.w_name));
  }
}
