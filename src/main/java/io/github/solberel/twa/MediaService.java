/*
 * Runs a media notification service for Quran audio playback. Callers push the title, play state,
 * position, duration and speed through the static update(), which stores them in static fields and
 * starts this service. onStartCommand then calls render(), which copies that state into a
 * MediaSession and a MediaStyle notification. Taps on notification buttons and media-session
 * commands come back as action strings and are forwarded to the registered Control. The service
 * holds foreground status only while playing and drops it on pause, keeping the notification
 * posted.
 */
package io.github.solberel.twa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

/** إشعار وسائط لصوت القرآن يعرض حالة التشغيل وعنوانه وأزراره عبر MediaSession،
 *  ويُشغَّل كخدمة أمامية أثناء التشغيل. */
public class MediaService extends Service {
  static final String CH = "quran_audio";
  static final int ID = 4410;

  /**
   * Action codes that are passed to Control.click; notification buttons carry them behind a "ctl:"
   * prefix.
   */
  static final String A_PREV = "aqPrev", A_BACK = "aqBack", A_PP = "aqPP",
      A_FWD = "aqFwd", A_NEXT = "aqNext", A_STOP = "stop";

  /** مستقبل أوامر التحكم (تشغيل/إيقاف/تالي…). */
  interface Control { void click(String action); }
  /**
   * Set from outside; volatile so the session callbacks and onStartCommand see the latest
   * receiver. While it is null, commands are silently dropped.
   */
  static volatile Control control;

  // هل الخدمة في الواجهة (إشعار أمامي مرئي).
  private static boolean fg = false;

  /** بيانات حالة التشغيل. */
  private static String title = "";
  private static String sub = "إسلامي توبة";
  private static boolean playing = false;
  private static long posMs = 0, durMs = 0;
  private static float speed = 1f;

  /** يحدّث عنوان وحالة وتقدّم التشغيل ثم يطلب إعادة رسم الإشعار. */
  static void update(Context c, String name, boolean isPlaying, double posSec, double durSec, double rate) {
    // A null or blank name falls back to a default title, so the notification is never left
    // without a title.
    title = (name != null && !name.trim().isEmpty()) ? name.trim() : "تلاوة القرآن الكريم";
    playing = isPlaying;
    // Seconds become milliseconds and the fraction is truncated, e.g. 12.5 s gives 12500 ms.
    posMs = (long) (posSec * 1000);
    durMs = (long) (durSec * 1000);
    // A zero or negative rate is stored as normal speed 1 so the session never reports a
    // non-positive speed while playing.
    speed = rate <= 0 ? 1f : (float) rate;
    Intent i = new Intent(c, MediaService.class).setAction("update");
    // Failures to start the service, for example a start refused while the app is in the
    // background, are swallowed, leaving the notification stale.
    try {
      // On API 26+ a service started with startForegroundService must call startForeground soon
      // after. The "fg" extra tells render() to do so even if playback has paused since.
      if (Build.VERSION.SDK_INT >= 26 && isPlaying) c.startForegroundService(i.putExtra("fg", true));
      else c.startService(i);
    } catch (Throwable ignored) {}
  }

  /** هل التلاوة قيد التشغيل فعلاً وفي واجهة أمامية؟ */
  static boolean isPlaying() { return playing && fg; }

  static void stop(Context c) {
    try { c.stopService(new Intent(c, MediaService.class)); } catch (Throwable ignored) {}
  }

  private MediaSession session;

  @Override public void onCreate() {
    super.onCreate();
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel ch = new NotificationChannel(CH, "تلاوة القرآن", NotificationManager.IMPORTANCE_LOW);
      ch.setSound(null, null);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }
    // Both play and pause map to the single toggle code A_PP, so the receiver has to decide which
    // one applies.
    session = new MediaSession(this, "tawba-quran");
    session.setCallback(new MediaSession.Callback() {
      @Override public void onPlay() { send(A_PP); }
      @Override public void onPause() { send(A_PP); }
      @Override public void onSkipToNext() { send(A_NEXT); }
      @Override public void onSkipToPrevious() { send(A_PREV); }
      @Override public void onFastForward() { send(A_FWD); }
      @Override public void onRewind() { send(A_BACK); }
      @Override public void onStop() { send(A_STOP); }
    });
    session.setActive(true);
  }

  /** يمرّر أمر التحكم إلى المستقبل المسجَّل إن وُجد. */
  static void send(String action) {
    Control c = control;
    if (c != null) c.click(action);
  }

  @Override public int onStartCommand(Intent in, int f, int s) {
    String act = in == null ? null : in.getAction();
    // Intents built by act() carry the "ctl:" prefix; everything else, including "update" and null
    // restarts, is treated as a render request.
    if (act != null && act.startsWith("ctl:")) {
      // ضغط زر من الإشعار.
      String a = act.substring(4);
      // Stop notifies the receiver first, then removes the notification and ends the service,
      // which runs onDestroy.
      if (A_STOP.equals(a)) { send(A_STOP); stopForegroundCompat(true); stopSelf(); }
      else send(a);
      return START_NOT_STICKY;
    }
    // A null intent, which is possible on restart, renders without forcing foreground.
    render(in != null && in.getBooleanExtra("fg", false));
    return START_NOT_STICKY;
  }

  private PendingIntent act(String action, int rc) {
    Intent i = new Intent(this, MediaService.class).setAction("ctl:" + action);
    // Each button uses its own request code, and the intent actions also differ, so every button
    // keeps a separate PendingIntent.
    return PendingIntent.getService(this, rc, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** يبني زر إشعار بأيقونة من نوع Icon. */
  private Notification.Action action(int iconRes, String label, String actCode, int rc) {
    return new Notification.Action.Builder(Icon.createWithResource(this, iconRes),
        label, act(actCode, rc)).build();
  }

  @SuppressWarnings("deprecation")
  private void render(boolean mustFg) {
    // حالة الجلسة والبيانات الوصفية.
    long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
        | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND;
    // Reporting speed 0 while paused keeps the system from advancing the displayed position.
    session.setPlaybackState(new PlaybackState.Builder()
        .setActions(actions)
        .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
            posMs, playing ? speed : 0f).build());
    MediaMetadata.Builder md = new MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, title)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, sub);
    // Duration is left out when it is unknown (0) rather than reported as zero length.
    if (durMs > 0) md.putLong(MediaMetadata.METADATA_KEY_DURATION, durMs);
    session.setMetadata(md.build());

    Intent open = new Intent(this, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .putExtra("sec", "secQuran");
    Notification.Builder nb = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, CH) : new Notification.Builder(this);
    nb.setSmallIcon(R.drawable.ic_stat)
        .setContentTitle(title)
        .setContentText(sub)
        .setContentIntent(PendingIntent.getActivity(this, 9, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        // ظهور الإشعار كاملاً على شاشة القفل.
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setOngoing(playing)
        // إيقاف التشغيل عند إزالة الإشعار.
        .setDeleteIntent(act(A_STOP, 6));
    nb.addAction(action(android.R.drawable.ic_media_previous, "السابقة", A_PREV, 1));
    nb.addAction(action(android.R.drawable.ic_media_rew, "10 ثوان للخلف", A_BACK, 2));
    nb.addAction(playing
        ? action(android.R.drawable.ic_media_pause, "إيقاف مؤقت", A_PP, 3)
        : action(android.R.drawable.ic_media_play, "تشغيل", A_PP, 3));
    nb.addAction(action(android.R.drawable.ic_media_ff, "10 ثوان للأمام", A_FWD, 4));
    nb.addAction(action(android.R.drawable.ic_media_next, "التالية", A_NEXT, 5));
    // Compact view shows indices 1, 2 and 3 in the order they were added: rewind, play/pause and
    // forward.
    nb.setStyle(new Notification.MediaStyle()
        .setMediaSession(session.getSessionToken())
        .setShowActionsInCompactView(1, 2, 3));
    Notification n = nb.build();

    // When paused but started with the fg extra, startForeground still runs to meet the
    // startForegroundService requirement, and the block below then detaches it at once.
    if (playing || mustFg) {
      if (Build.VERSION.SDK_INT >= 29)
        startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      else
        startForeground(ID, n);
      fg = true;
    }
    if (!playing) {
      // Detaching rather than removing keeps the paused notification visible, and notify then
      // refreshes its content as dismissible.
      if (fg) { stopForegroundCompat(false); fg = false; }
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID, n);
    }
  }

  private void stopForegroundCompat(boolean remove) {
    stopForeground(remove ? Service.STOP_FOREGROUND_REMOVE : Service.STOP_FOREGROUND_DETACH);
  }

  @Override public void onDestroy() {
    try { session.setActive(false); session.release(); } catch (Throwable ignored) {}
    try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ID); } catch (Throwable ignored) {}
    // Reset because the flag is static and outlives this instance, so isPlaying() would otherwise
    // stay true.
    fg = false;
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent i) { return null; }
}
