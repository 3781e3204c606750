/*
 * Draws a home-screen widget showing the next prayer's name, its clock time, a live countdown and
 * a progress bar measured from the previous prayer. Data comes from the event list stored in
 * Scheduler's preferences under "data". A self-rearming alarm fires just after each minute
 * boundary; onReceive handles that tick and also boot and package replacement by redrawing every
 * widget and arming the next tick. The chain stops once no widgets remain or onDisabled cancels
 * the alarm.
 */
package io.github.solberel.twa;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** ويدجت على الشاشة الرئيسية لوقت الصلاة القادمة بعدّ تنازلي حيّ.
 *  يقرأ بيانات الجدول المحفوظة، ويُحدَّث كل دقيقة لتمرير مؤشر الوقت. */
public class PrayerWidget extends AppWidgetProvider {
  static final String ACTION_TICK = "io.github.solberel.twa.WIDGET_TICK";

  @Override public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
    refresh(c, mgr, ids);
    armTick(c);
  }

  @Override public void onEnabled(Context c) { armTick(c); }

  @Override public void onDisabled(Context c) {
    ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(tickIntent(c));
  }

  @Override public void onReceive(Context c, Intent i) {
    // super.onReceive still dispatches the standard widget broadcasts to onUpdate, onEnabled and
    // onDisabled.
    super.onReceive(c, i);
    if (ACTION_TICK.equals(i.getAction())
        || Intent.ACTION_BOOT_COMPLETED.equals(i.getAction())
        || Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())) {
      AppWidgetManager mgr = AppWidgetManager.getInstance(c);
      int[] ids = mgr.getAppWidgetIds(new ComponentName(c, PrayerWidget.class));
      // With no widgets placed, nothing is re-armed, so the tick chain ends on its own.
      if (ids.length > 0) { refresh(c, mgr, ids); armTick(c); }
    }
  }

  static PendingIntent tickIntent(Context c) {
    // onDisabled cancels with an identical PendingIntent (same request code and action), which is
    // what lets the cancel match the armed alarm.
    return PendingIntent.getBroadcast(c, 7,
        new Intent(c, PrayerWidget.class).setAction(ACTION_TICK),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** إنذار عند بداية الدقيقة التالية (يُعاد بعد كل تحديث) لتمرير شريط التقدّم. */
  static void armTick(Context c) {
    try {
      AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      // Rounds up to the next minute plus half a second, e.g. now 125300 gives 125300 + 60000 -
      // 5300 + 500 = 180500.
      long next = System.currentTimeMillis() + 60_000
          - (System.currentTimeMillis() % 60_000) + 500;
      // RTC does not wake the device; allow-while-idle lets the tick fire in Doze.
      am.setAndAllowWhileIdle(AlarmManager.RTC, next, tickIntent(c));
    } catch (Throwable ignored) {}
  }

  /** يعيد رسم جميع الويدجتات. */
  static void refreshAll(Context c) {
    try {
      AppWidgetManager mgr = AppWidgetManager.getInstance(c);
      int[] ids = mgr.getAppWidgetIds(new ComponentName(c, PrayerWidget.class));
      if (ids.length > 0) refresh(c, mgr, ids);
    } catch (Throwable ignored) {}
  }

  // الصلاة القادمة (ووقت الصلاة السابقة لحساب نسبة التقدّم) من الجدول المحفوظ.
  static void refresh(Context c, AppWidgetManager mgr, int[] ids) {
    long now = System.currentTimeMillis(), next = 0, prev = 0;
    String name = "";
    try {
      // A missing entry parses as an empty object, and any parse error leaves next at 0, which
      // shows the fallback text.
      JSONObject all = new JSONObject(Scheduler.prefs(c).getString("data", "{}"));
      JSONArray a = all.optJSONArray("ev");
      if (a != null) for (int j = 0; j < a.length(); j++) {
        JSONObject e = a.getJSONObject(j);
        // تُعتبر أحداث الصلاة فقط (k = "p").
        if (!"p".equals(e.optString("k"))) continue;
        long t = e.optLong("t");
        if (t > now) {
          // next ends as the earliest event after now, and prev as the latest event at or before
          // now.
          if (next == 0 || t < next) { next = t; name = e.optString("n", ""); }
        } else if (t > prev) prev = t;
      }
    } catch (Throwable ignored) {}
    for (int id : ids) {
      RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_prayer);
      Intent i = new Intent(c, MainActivity.class)
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
          .putExtra("sec", "secPrayer");
      v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(c, 8, i,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      if (next == 0) {
        v.setTextViewText(R.id.w_name, "افتح التطبيق");
        v.setTextViewText(R.id.w_time, "لتحديث مواعيد الصلاة");
        // A stopped chronometer with the current base shows zero instead of counting.
        v.setChronometer(R.id.w_count, SystemClock.elapsedRealtime(), null, false);
        v.setProgressBar(R.id.w_bar, 1000, 0, false);
      } else {
        v.setTextViewText(R.id.w_name, name);
        v.setTextViewText(R.id.w_time, new SimpleDateFormat("hh:mm a", new Locale("ar"))
            .format(new Date(next)));
        v.setChronometerCountDown(R.id.w_count, true);
        // The base is placed in the future on the elapsed-realtime clock, so the count-down shows
        // the remaining time to next.
        v.setChronometer(R.id.w_count, SystemClock.elapsedRealtime() + (next - now), null, true);
        long start = prev > 0 ? prev : next - 6 * 3_600_000L; // احتياطي: ست ساعات قبل الصلاة القادمة
        // Progress is in thousandths, e.g. prev 12:00, next 15:00 and now 13:30 give 5400000 *
        // 1000 / 10800000 = 500. The result is clamped to 0..1000, and max(1, …) prevents division
        // by zero.
        int prog = (int) Math.max(0, Math.min(1000, (now - start) * 1000
            / Math.max(1, next - start)));
        v.setProgressBar(R.id.w_bar, 1000, prog, false);
      }
      mgr.updateAppWidget(id, v);
    }
  }
}
