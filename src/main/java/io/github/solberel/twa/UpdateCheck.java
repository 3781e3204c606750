package io.github.solberel.twa;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Checks for a newer release of the app by comparing the versionCode in
 * app-version.json against this build, and raises a system notification
 * pointing at the APK so the user can download and install it manually.
 *
 * Runs in the background via UpdateReceiver, scheduled every 6 hours (inexact).
 */
public class UpdateCheck {
    public static final String URL = "https://updates.example/app-version.json";
    static final String PREFS = "updatecheck";

    /** (Re)schedules the repeating check. */
    public static void schedule(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // Request code 3 plus this intent identify the alarm's PendingIntent, so cancel below
            // and any later schedule call address the same alarm.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 3,
                new Intent(ctx, UpdateReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi); // re-arm cleanly
            // RTC_WAKEUP wakes the device at the due time, and inexact timing lets the system
            // batch it; calling schedule again restarts the 15-minute first delay.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 15L * 60 * 1000,      // first check ~15 min from now
                6L * 60 * 60 * 1000,                               // then every 6 hours
                pi);
        } catch (Exception e) { /* never crash the app over scheduling */ }
    }
}
