/*
 * Plays one bundled adhan at a time through a single static MediaPlayer, tagged as alarm audio,
 * while a partial wake lock keeps the CPU running. play always calls stop first, and the
 * completion and error listeners call stop too, so the player, the wake lock and the notification
 * are torn down by one shared path. Both methods lock on the class.
 */
package io.github.solberel.twa;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.PowerManager;

/**
 * Client-only Adhan playback.
 * Plays a bundled adhan on the alarm stream while holding a partial wake lock.
 */
public class AdhanPlayer {
  static final int NOTIF_ID = 9007;
  private static MediaPlayer mp;
  private static PowerManager.WakeLock wl;
  private static Context appCtx;

  /**
   * Any number other than 2 or 3, including 0 or a negative value, falls back to adhan1.
   */
  public static int resFor(int num) {
    if (num == 2) return R.raw.adhan2;
    if (num == 3) return R.raw.adhan3;
    return R.raw.adhan1;
  }

  public synchronized static void play(Context c, int resId) {
    stop();
    appCtx = c.getApplicationContext();
    try {
      PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
      wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "islami-tawba:adhan");
      // The six-minute timeout lets the lock release itself even if stop never runs.
      wl.acquire(6 * 60 * 1000L);

      mp = MediaPlayer.create(c.getApplicationContext(), resId);
      if (mp == null) { stop(); return; }
      mp.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
      mp.setOnCompletionListener(m -> stop());
      mp.setOnErrorListener((m, w, extra) -> { stop(); return true; });
      mp.start();
    } catch (Exception e) {
      stop();
    }
  }

  public synchronized static void stop() {
    try { if (mp != null) { mp.stop(); mp.release(); } } catch (Exception ignored) {}
    mp = null;
    try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception ignored) {}
    wl = null;
    if (appCtx != null) {
      try {
        NotificationManager nm = (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIF_ID);
      } catch (Exception ignored) {}
    }
  }
}
