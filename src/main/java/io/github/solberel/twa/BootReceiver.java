package io.github.solberel.twa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-arms adhan alarms, widgets and update checks after boot (alarms are lost on reboot). */
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Uses the same Scheduler.fire entry as the alarm path in AlarmReceiver.
    Scheduler.fire(context);
    PrayerWidget.refreshAll(context);
    PrayerWidget.armTick(context);
    UpdateCheck.schedule(context);
  }
}
