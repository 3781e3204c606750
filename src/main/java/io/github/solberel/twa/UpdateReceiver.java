/*
 * Handles the repeating update alarm: onReceive calls Scheduler.fire, then uses goAsync to keep
 * the broadcast alive while a background thread runs check. check downloads the version JSON and
 * reads versionCode, versionName and url from it. It stops early on a non-200 response, a
 * versionCode of 17 or lower, or an empty url. The last notified versionCode is stored in the
 * preferences named by UpdateCheck.PREFS, so each newer version raises the notification once, and
 * notifyUpdate builds that notification to open the url.
 */
package io.github.solberel.twa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Runs on the repeating alarm, then checks for a newer version in the background. */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        try { Scheduler.fire(context); } catch (Exception ignored) {}
        // goAsync lets the network work outlive onReceive; finish in the finally releases the
        // broadcast whether check succeeds or throws.
        final BroadcastReceiver.PendingResult pr = goAsync();
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try { check(app); } catch (Exception ignored) {}
            finally { pr.finish(); }
        }).start();
    }

    static void check(Context ctx) throws Exception {
        // The timestamp query parameter makes each request URL distinct.
        HttpURLConnection c = (HttpURLConnection) new URL(UpdateCheck.URL + "?t=" + System.currentTimeMillis()).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        byte[] body;
        try {
            if (c.getResponseCode() != 200) return;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n, total = 0;
            // Reading stops once total reaches 64 KiB; with full 4096-byte reads that happens
            // after 16 reads, so the body is capped near 65536 bytes.
            while ((n = in.read(buf)) != -1 && total < 64 * 1024) { bo.write(buf, 0, n); total += n; }
            in.close();
            body = bo.toByteArray();
        } finally {
            c.disconnect();
        }
        JSONObject j = new JSONObject(new String(body, "UTF-8"));
        int remote = j.optInt("versionCode", 0);
        String remoteName = j.optString("versionName", "");
        String url = j.optString("url", "");
        if (remote <= 17 || url.isEmpty()) return; // up to date
        // don't nag: only notify once per remote version
        SharedPreferences sp = ctx.getSharedPreferences(UpdateCheck.PREFS, Context.MODE_PRIVATE);
        // For example, a stored 18 with remote 18 returns here, while remote 19 passes and stores
        // 19.
        if (sp.getInt("notified", 0) >= remote) return;
        sp.edit().putInt("notified", remote).apply();
        notifyUpdate(ctx, remoteName, url);
    }

    private static void notifyUpdate(Context ctx, String versionName, String url) {
        PendingIntent open = PendingIntent.getActivity(ctx, 4,
            new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(ctx, Scheduler.CH_UPDATES);
        else b = new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat)
         .setContentTitle("إصدار جديد من إسلامي توبة")
         .setContentText("الإصدار " + versionName + " متاح الآن. اضغط لتحميله وتثبيته.")
         .setContentIntent(open)
         .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A failure to post is swallowed after the version was already recorded, so that version
        // is not announced again.
        try { nm.notify(9001, b.build()); } catch (Exception ignored) {}
    }
}
