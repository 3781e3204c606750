package io.github.solberel.twa;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the list of upcoming events together with the user's settings, arms
 * one alarm for the next enabled event, and when it fires shows the
 * notification or plays the adhan.
 */
public class Scheduler {
    static final String PREFS="notif";
    // One channel per notification mode; a channel fixes its sound and
    // vibration when it is created, so the mode picks the channel below.
    static final String CH_PRAYER="prayer", CH_PRAYER_S="prayer_silent", CH_PRAYER_V="prayer_vibrate", CH_ADHKAR="adhkar", CH_UPDATES="updates", CH_ADHAN="adhan";

    static SharedPreferences prefs(Context c){return c.getSharedPreferences(PREFS,Context.MODE_PRIVATE);}
    /**
     * Called before every notification; recreating an existing channel leaves its sound and
     * vibration unchanged.
     */
    static void channels(Context c){ if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) return;
        NotificationManager nm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CH_PRAYER,"مواعيد الصلاة",NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel(CH_ADHKAR,"أذكار الصباح والمساء",NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel(CH_UPDATES,"تحديثات التطبيق",NotificationManager.IMPORTANCE_DEFAULT));
        // ADHAN channel: the sound is played by AdhanPlayer, so the channel is silent.
        NotificationChannel ad=new NotificationChannel(CH_ADHAN,"الأذان",NotificationManager.IMPORTANCE_HIGH);
        ad.setSound(null,null); ad.enableVibration(true); nm.createNotificationChannel(ad);
        // silent and vibrate-only variants of the prayer channel
        NotificationChannel ps=new NotificationChannel(CH_PRAYER_S,"مواعيد الصلاة (صامت)",NotificationManager.IMPORTANCE_DEFAULT);
        ps.setSound(null,null); ps.enableVibration(false); nm.createNotificationChannel(ps);
        NotificationChannel pv=new NotificationChannel(CH_PRAYER_V,"مواعيد الصلاة (اهتزاز)",NotificationManager.IMPORTANCE_HIGH);
        pv.setSound(null,null); pv.enableVibration(true); nm.createNotificationChannel(pv);
    }

    // Settings object "s" of the stored data; event-type toggles default to off.
    static JSONObject settings(Context c){ try{ JSONObject all=new JSONObject(prefs(c).getString("data","{}")); JSONObject s=all.optJSONObject("s"); return s==null?new JSONObject():s; }catch(Exception e){return new JSONObject();} }
    /**
     * A missing type key counts as off.
     */
    static boolean enabled(JSONObject s,String k){ return s.optBoolean(k,false); }

    /**
     * t is epoch milliseconds; k is "p" for prayer, "m" for morning, anything else for evening; n
     * is the name in the title; p keys "adhanPer".
     */
    static class Ev { long t; String k,n,p; }
    static List<Ev> load(Context c){
        List<Ev> out=new ArrayList<>();
        // Without a settings object no events load. A malformed entry ends parsing, and only the
        // events read before it are kept.
        try{ JSONObject all=new JSONObject(prefs(c).getString("data","{}")); JSONObject s=all.optJSONObject("s"); if(s==null) return out;
             JSONArray a=all.optJSONArray("ev"); if(a==null) return out;
             for(int i=0;i<a.length();i++){ JSONObject o=a.getJSONObject(i); String k=o.getString("k"); if(!enabled(s,k)) continue;
                Ev e=new Ev(); e.t=o.getLong("t"); e.k=k; e.n=o.optString("n",""); e.p=o.optString("p",""); out.add(e); } }catch(Exception ignored){}
        // Ascending by time; fire's break and scheduleNext's first match depend on this order.
        Collections.sort(out,(a,b)->Long.compare(a.t,b.t)); return out; }

    // Persist a fresh event list and re-arm the alarm. 'last' is a cursor that
    // only moves forward, so events at or before it are never fired again.
    static void store(Context c,String json){
        // The cursor never moves back and starts no earlier than now, so past events in a new list
        // never fire.
        long now=System.currentTimeMillis(); long last=Math.max(prefs(c).getLong("last",0),now);
        prefs(c).edit().putString("data",json).putLong("last",last).apply();
        scheduleNext(c);
    }

    // Notify the events that came due since 'last', advance the cursor, then re-arm.
    static void fire(Context c){
        long now=System.currentTimeMillis(); long last=prefs(c).getLong("last",0);
        // maxT also passes events that were skipped or turned off, so they are not retried.
        long maxT=last;
        // The 2 s tolerance lets an alarm delivered slightly early still fire its event.
        for(Ev e:load(c)){ if(e.t<=last) continue; if(e.t>now+2000) break; // future: wait for alarm
            // events missed by more than 15 minutes are skipped silently
            if(now - e.t < 15*60_000L) notify(c,e);
            maxT=Math.max(maxT,e.t); }
        prefs(c).edit().putLong("last",maxT).apply();
        scheduleNext(c);
    }

    static void notify(Context c,Ev e){
        channels(c);
        String title,body,ch; boolean alarmPlayed=false;
        if(e.k.equals("p")){
            // Per-prayer overrides in "adhanPer" (m = mode, z = adhan sound)
            // fall back to the global "adhan" and "muz" settings.
            JSONObject s=settings(c);
            JSONObject per=s.optJSONObject("adhanPer"); JSONObject pc=per==null?null:per.optJSONObject(e.p==null?"":e.p);
            // has() lets an explicit per-prayer value win; otherwise the mode defaults to "sound"
            // and the adhan to 1.
            String mode = pc!=null && pc.has("m") ? pc.optString("m") : s.optString("adhan","sound");
            int adhanId = pc!=null && pc.has("z") ? pc.optInt("z") : s.optInt("muz",1);
            // Returns without any notification; fire has already moved past the event.
            if(mode.equals("off")) return;
            title="حان الآن موعد صلاة " + e.n; body="حيّ على الصلاة";
            if(mode.equals("silent")) ch=CH_PRAYER_S;
            else if(mode.equals("vibrate")) ch=CH_PRAYER_V;
            else {
                ch=CH_ADHAN;
                // Any mode other than off, silent or vibrate plays the adhan.
                AdhanPlayer.play(c,AdhanPlayer.resFor(adhanId)); alarmPlayed=true;
            }
        } else if(e.k.equals("m")){ ch=CH_ADHKAR; title="أذكار الصباح"; body="حان وقت أذكار الصباح، لا تنسَ وردك."; }
        else { ch=CH_ADHKAR; title="أذكار المساء"; body="حان وقت أذكار المساء، لا تنسَ وردك."; }
        // tap opens the app
        PendingIntent open=PendingIntent.getActivity(c,0,new Intent(c,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(c,ch):new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_stat).setLargeIcon(BitmapFactory.decodeResource(c.getResources(),R.drawable.notif_large)).setContentTitle(title).setContentText(body).setContentIntent(open).setAutoCancel(true);
        if(alarmPlayed){
            // Request code 5 keeps this broadcast apart from the alarm's request code 1, so
            // neither replaces the other.
            PendingIntent stop=PendingIntent.getBroadcast(c,5,new Intent(c,AlarmReceiver.class).putExtra("stopAdhan",true),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            b.addAction(new Notification.Action.Builder(null,"إيقاف الأذان",stop).build());
            // Ongoing so it can't be swiped away while the adhan plays.
            b.setOngoing(true).setAutoCancel(false);
        }
        // Before Android O there are no channels, so priority, sound and
        // vibration are set on the notification itself.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
            b.setPriority(Notification.PRIORITY_HIGH);
            // Reference comparison holds because ch is only ever set from these constants.
            if(ch==CH_PRAYER_S) b.setDefaults(0); // silent: neither sound nor vibrate
            else if(ch==CH_PRAYER_V) b.setDefaults(Notification.DEFAULT_VIBRATE);
            else if(alarmPlayed) b.setDefaults(0); // adhan already playing
            else b.setDefaults(Notification.DEFAULT_ALL);
        }
        // The playing adhan uses the fixed id AdhanPlayer.NOTIF_ID; other notifications are
        // keyed by the minute of their event.
        NotificationManager nm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Events in the same minute share an id, so the later one replaces the earlier.
        try{ nm.notify(alarmPlayed?AdhanPlayer.NOTIF_ID:(int)(e.t/60000L),b.build()); }catch(Exception ignored){}
    }

    /**
     * Same request code and intent each time, so the cancel below always removes the previously
     * armed alarm.
     */
    static PendingIntent alarmIntent(Context c){ return PendingIntent.getBroadcast(c,1,new Intent(c,AlarmReceiver.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT); }
    // Exact alarms need permission from Android 12 on; when they are not
    // allowed, an inexact while-idle alarm is used instead.
    static boolean exactOk(Context c){ if(Build.VERSION.SDK_INT<31) return true; AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE); return am.canScheduleExactAlarms(); }
    static void scheduleNext(Context c){
        AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE); PendingIntent pi=alarmIntent(c); am.cancel(pi);
        long last=prefs(c).getLong("last",0);
        // Arms only the first event after the cursor; with none left, the alarm stays cancelled.
        for(Ev e:load(c)){ if(e.t>last){
             try{
                 if(exactOk(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,e.t,pi);
                 else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,e.t,pi);
             }catch(SecurityException se){ am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,e.t,pi); }
             return; }}
    }
}
