/*
 * Routes broadcasts: a stopAdhan intent ends playback, and anything else fires the scheduler.
 */
package io.github.solberel.twa;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the adhan alarm and the "stop adhan" notification action. */
public class AlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null && intent.getBooleanExtra("stopAdhan", false)) {
      AdhanPlayer.stop();
      try {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelled here as well, since AdhanPlayer.stop only cancels when a play call has set its
        // context in this process.
        nm.cancel(AdhanPlayer.NOTIF_ID);
      } catch (Exception ignored) {}
      return;
    }
    Scheduler.fire(context);
  }
}
