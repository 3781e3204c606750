/*
 * Exercises three side features under Robolectric: the QiblaActivity compass screen, the
 * MediaService playback notification and the BookDownloads file fetcher. The Qibla tests add or
 * remove a shadow rotation-vector sensor and fake location fixes, then read the activity's views
 * by child index. The media tests push a state through the static MediaService.update and replay
 * the service intent it started into a ServiceController. The book tests serve files from a routed
 * Mirror and poll BookDownloads until its active counter drops below zero.
 */
package io.github.solberel.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.session.PlaybackState;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
  final Application app = RuntimeEnvironment.getApplication();
  final SensorManager sm = app.getSystemService(SensorManager.class);
  /**
   * Each Qibla test adds this sensor to the SensorManager or removes it, which switches
   * QiblaActivity between its two start paths.
   */
  final Sensor rv = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);

  /**
   * The layout root is the first child of the content frame. The tests address its children by
   * position: 1 is a view they lay out and draw, 2 and 3 are TextViews, and 4 is clickable.
   */
  static ViewGroup root(ActivityController<QiblaActivity> q) {
    return (ViewGroup) ((ViewGroup) q.get().findViewById(android.R.id.content)).getChildAt(0);
  }

  static String text(ActivityController<QiblaActivity> q, int child) {
    return ((TextView) root(q).getChildAt(child)).getText().toString();
  }

  @Test public void qiblaAsksForLocationOrSaysThereIsNoCompass() {
    shadowOf(sm).addSensor(rv);
    ActivityController<QiblaActivity> q = Robolectric.buildActivity(QiblaActivity.class).setup();
    // With the sensor present and no location permission granted, the activity requests a
    // permission with request code 11.
    assertEquals(11, shadowOf(q.get()).getLastRequestedPermission().requestCode);
    assertEquals("اسمح بالوصول للموقع لحساب الاتجاه.", text(q, 3));
    shadowOf(sm).removeSensor(rv);
    q = Robolectric.buildActivity(QiblaActivity.class).setup();
    assertEquals("هذا الجهاز لا يحتوي على حساس البوصلة.", text(q, 3));
    root(q).getChildAt(4).performClick();                         // "رجوع"
    assertTrue(q.get().isFinishing());
  }

  /**
   * The time field lets a test make one provider's fix newer than the other's.
   */
  static Location at(String p, double lat, double lon, long time) {
    Location l = new Location(p);
    l.setLatitude(lat); l.setLongitude(lon); l.setTime(time);
    return l;
  }

  @Test public void qiblaTurnsTheDialTowardsTheKaaba() {
    // bearingTo returns degrees from north. London gives about 119. A point at latitude 40 on
    // KAABA_LON must face due south, 180, to within 1e-9.
    assertEquals(119, QiblaActivity.bearingTo(51.5074, -0.1278), 1);     // London
    assertEquals(180, QiblaActivity.bearingTo(40, QiblaActivity.KAABA_LON), 1e-9);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(sm).addSensor(rv);
    var lm = shadowOf(app.getSystemService(LocationManager.class));
    lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    // The GPS fix at 0,0 has time 1000 and the London network fix has time 2000. The heading text
    // checked below uses London's bearing, so the activity took the newer fix.
    lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, at("gps", 0, 0, 1000));
    lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at("network", 51.5074, -0.1278, 2000));
    ActivityController<QiblaActivity> q = Robolectric.buildActivity(QiblaActivity.class).setup();
    double b = QiblaActivity.bearingTo(51.5074, -0.1278);
    assertEquals("القبلة " + Math.round(b) + "° من الشمال", text(q, 2));
    // Both GPS and network are subscribed, with exactly one update request each.
    for (String pr : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
      assertEquals(1, lm.getLocationRequests(pr).size());
    // Each sample is the unit quaternion (0, 0, sin half, cos half), a pure turn about the
    // vertical axis by -(b - decl). Here b is the true bearing and decl is the local declination
    // from GeomagneticField. The sample is sent 40 times before the text and colour are checked.
    float decl = new GeomagneticField(51.5074f, -0.1278f, 0, System.currentTimeMillis()).getDeclination();
    double half = Math.toRadians(-(b - decl)) / 2;
    for (int i = 0; i < 40; i++)
      shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rv)
          .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
    assertEquals("أنت متجه نحو القبلة", text(q, 2));
    assertEquals(0xFF7BD88F, ((TextView) root(q).getChildAt(2)).getCurrentTextColor());
    // Laying out and drawing the dial on a 400x400 bitmap runs its drawing code; the test only
    // requires that this does not throw.
    root(q).getChildAt(1).layout(0, 0, 400, 400);
    root(q).getChildAt(1).draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
    // Pausing must unregister the sensor listener and every location listener.
    q.pause();
    assertTrue(shadowOf(sm).getListeners().isEmpty());
    assertTrue(lm.getLocationUpdateListeners().isEmpty());
  }

  /**
   * Pushes a state with position 12, duration 300 and speed 1.5. It then builds the service from
   * the intent that update started, so the service receives what a real start would deliver.
   */
  ServiceController<MediaService> media(String name, boolean playing) {
    MediaService.update(app, name, playing, 12, 300, 1.5);
    return Robolectric.buildService(MediaService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
  }

  /**
   * Reads the private session field and MediaSession's internal mPlaybackState by reflection, to
   * get the last state the service published.
   */
  static PlaybackState state(MediaService s) throws Exception {
    var f = MediaService.class.getDeclaredField("session"); f.setAccessible(true);
    var g = android.media.session.MediaSession.class.getDeclaredField("mPlaybackState"); g.setAccessible(true);
    return (PlaybackState) g.get(f.get(s));
  }

  @Test public void mediaNotificationFollowsPlayback() throws Exception {
    // A blank name leads to the fixed default content title checked below.
    ServiceController<MediaService> c = media(" ", true);
    MediaService s = c.get();
    Notification n = shadowOf(s).getLastForegroundNotification();
    assertEquals(4410, shadowOf(s).getLastForegroundNotificationId());
    assertEquals("quran_audio", n.getChannelId());
    assertEquals("تلاوة القرآن الكريم", shadowOf(n).getContentTitle());
    assertEquals(5, n.actions.length);
    PlaybackState st = state(s);
    assertEquals(PlaybackState.STATE_PLAYING, st.getState());
    // The position passed to update is in seconds: 12 becomes 12000 ms in the session state.
    assertEquals(12000, st.getPosition());
    assertEquals(1.5f, st.getPlaybackSpeed(), 0);
    // Switching to paused under a new name runs another start command. The service leaves the
    // foreground but keeps notification 4410 posted, without FLAG_ONGOING_EVENT, and its delete
    // intent carries ctl:stop.
    MediaService.update(app, "الفاتحة", false, 13, 300, 1);
    c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    assertTrue(shadowOf(s).isForegroundStopped());
    n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4410);
    assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
    assertEquals("ctl:stop", shadowOf(n.deleteIntent).getSavedIntent().getAction());
    List<String> got = new ArrayList<>();
    // control is a static callback; recording into a list captures the commands the service
    // forwards. It is reset to null at the end so later tests see no listener.
    MediaService.control = got::add;
    // The fifth notification action forwards aqNext. A plain ctl:stop intent forwards stop and
    // makes the service stop itself.
    c.withIntent(shadowOf(n.actions[4].actionIntent).getSavedIntent()).startCommand(0, 3);
    c.withIntent(new Intent("ctl:stop")).startCommand(0, 4);
    assertEquals(List.of("aqNext", "stop"), got);
    assertTrue(shadowOf(s).isStoppedBySelf());
    c.destroy();
    assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4410));
    MediaService.control = null;
  }

  /**
   * Two updates, playing and then paused, are queued before the service is built. The service must
   * still post foreground notification 4410 and then leave the foreground.
   */
  @Test public void aPauseAheadOfTheFirstStartStillEntersTheForeground() {
    MediaService.update(app, "الفاتحة", true, 0, 300, 1);
    MediaService s = media("الفاتحة", false).get();
    assertEquals(4410, shadowOf(s).getLastForegroundNotificationId());
    assertTrue(shadowOf(s).isForegroundStopped());
  }

  /**
   * Polls every 20 ms, for at most 1000 rounds (about 20 s), until active drops below zero. It
   * then returns the error, which is the empty string on success.
   */
  static String book(String path) throws Exception {
    BookDownloads.start(RuntimeEnvironment.getApplication(), path);
    for (int i = 0; i < 1000 && BookDownloads.active >= 0; i++) Thread.sleep(20);
    return BookDownloads.error;
  }

  @Test public void booksDownloadOnceAndOnlyWhenValid() throws Exception {
    File dir = new File(app.getFilesDir(), "books");
    // With no mirror routed the request fails at once: the error is set and no .part file is left.
    assertFalse(book("lib/3-abu-dawud.pdf").isEmpty());            // no server
    assertFalse(new File(dir, "3-abu-dawud.pdf.part").exists());
    // The body has the expected size SIZES[2] but lacks the %PDF- header, so it is rejected.
    byte[] pdf = new byte[(int) BookDownloads.SIZES[2]];
    try (Mirror m = new Mirror().route()) {
      m.files.put("lib/3-abu-dawud.pdf", pdf);
      assertFalse(book("lib/3-abu-dawud.pdf").isEmpty());          // not a PDF
      System.arraycopy("%PDF-".getBytes(), 0, pdf, 0, 5);
      // The header is present but the body is cut to 1000 bytes, so the size check fails and the
      // partial file is removed.
      m.files.put("lib/3-abu-dawud.pdf", java.util.Arrays.copyOf(pdf, 1000));
      assertFalse(book("lib/3-abu-dawud.pdf").isEmpty());          // short
      assertFalse(new File(dir, "3-abu-dawud.pdf.part").exists());
      m.files.put("lib/3-abu-dawud.pdf", pdf);
      assertEquals("", book("lib/3-abu-dawud.pdf"));
      // The state JSON has a boolean per book path and active = -1 when nothing is downloading.
      JSONObject st = new JSONObject(BookDownloads.state(app));
      assertTrue(st.getBoolean("lib/3-abu-dawud.pdf"));
      assertFalse(st.getBoolean("lib/1-bukhari.pdf"));
      assertEquals(-1, st.getInt("active"));
      // The request count is unchanged after asking again for the stored book and for
      // lib/other.pdf, so neither reaches the server.
      long asked = m.asked("lib/");
      book("lib/3-abu-dawud.pdf");
      book("lib/other.pdf");
      assertEquals(asked, m.asked("lib/"));
      assertEquals(pdf.length, Files.size(new File(dir, "3-abu-dawud.pdf").toPath()));
    }
  }
}
