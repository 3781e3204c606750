/*
 * Builds its whole screen in code, then feeds two independent inputs into shared fields: location
 * fixes set bearing and declination, and rotation-vector readings update the smoothed azimuth.
 * Both paths end in refreshText, which rewrites the status and info lines from those fields and
 * invalidates the Compass view so it redraws from the same azimuth and bearing. Sensor and
 * location listening start in onResume and stop in onPause. Location is also started once the
 * permission dialog returns.
 */
package io.github.solberel.twa;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Qibla compass: a dial rotated by the device azimuth so its N marker stays on
 * North, with a gold arrow at the great-circle bearing to the Kaaba. The
 * azimuth is corrected by the magnetic declination and low-pass filtered.
 */
public class QiblaActivity extends Activity implements SensorEventListener, LocationListener {
    /**
     * Kaaba coordinates in degrees, the fixed destination used by bearingTo.
     */
    static final double KAABA_LAT = 21.422487, KAABA_LON = 39.826206;
    private SensorManager sm; private LocationManager lm; private Location loc;
    /**
     * bearing stays null until the first location fix; refreshText and the compass both test it to
     * decide whether to show a direction. azimuth is the filtered heading from true north in
     * degrees, kept in [0,360).
     */
    private float azimuth=0, declination=0; private Double bearing=null;
    private Compass compass; private TextView info, status;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        sm=(SensorManager)getSystemService(SENSOR_SERVICE);
        lm=(LocationManager)getSystemService(LOCATION_SERVICE);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0A0907); root.setPadding(dp(16),dp(28),dp(16),dp(16));
        TextView head=new TextView(this); head.setText("اتجاه القبلة");
        head.setTextColor(0xFFE9C46A); head.setTextSize(TypedValue.COMPLEX_UNIT_SP,26);
        head.setTypeface(Typeface.DEFAULT_BOLD); head.setGravity(Gravity.CENTER);
        root.addView(head,new LinearLayout.LayoutParams(-1,-2));
        // Height 0 with weight 1 gives the compass all vertical space left after the text rows and
        // the button.
        compass=new Compass(this); root.addView(compass,new LinearLayout.LayoutParams(-1,0,1f));
        info=new TextView(this); info.setTextColor(0xFFF1EBDD);
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP,20); info.setGravity(Gravity.CENTER);
        root.addView(info,new LinearLayout.LayoutParams(-1,-2));
        status=new TextView(this); status.setTextColor(0xFFB8AE96); status.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        status.setGravity(Gravity.CENTER); status.setPadding(0,dp(6),0,dp(12));
        root.addView(status,new LinearLayout.LayoutParams(-1,-2));
        Button back=new Button(this); back.setText("رجوع");
        back.setOnClickListener(v->finish());
        root.addView(back,new LinearLayout.LayoutParams(-1,-2));
        setContentView(root);
        // Request code 11 is not checked in onRequestPermissionsResult.
        if(!hasLoc()) requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION},11);
        // Sets the status right away, so a missing sensor or missing permission shows before any
        // callback arrives.
        refreshText();
    }
    /**
     * Converts dp to pixels by the display density, truncating; 16 dp at density 2.75 gives 44 px.
     */
    private int dp(int v){return (int)(v*getResources().getDisplayMetrics().density);}
    private boolean hasLoc(){return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        ==PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED;}
    /**
     * Calls startLocation whatever the user chose; startLocation checks the permission itself, so
     * a denial does nothing.
     */
    @Override public void onRequestPermissionsResult(int c,String[] p,int[] g){super.onRequestPermissionsResult(c,p,g); startLocation();}
    @Override protected void onResume(){super.onResume();
        // Without a rotation vector sensor no listener is registered, azimuth stays 0 and
        // refreshText reports the missing sensor.
        Sensor rv=sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if(rv!=null) sm.registerListener(this,rv,SensorManager.SENSOR_DELAY_UI);
        startLocation(); refreshText();}
    /**
     * Errors from removeUpdates are swallowed, so pausing cannot throw even if location updates
     * were never requested.
     */
    @Override protected void onPause(){super.onPause(); sm.unregisterListener(this); try{lm.removeUpdates(this);}catch(Throwable e){}}
    /**
     * Seeds the display with the newest last-known fix across enabled providers, then asks each
     * provider for updates at most every 20 s or 100 m. A SecurityException leaves location off.
     */
    private void startLocation(){ if(!hasLoc()) return; try{
        Location best=null; for(String p:lm.getProviders(true)){Location l=lm.getLastKnownLocation(p);
          if(l!=null && (best==null||l.getTime()>best.getTime())) best=l;}
        if(best!=null) onLocationChanged(best);
        for(String p:lm.getProviders(true)) lm.requestLocationUpdates(p,20000,100f,this);
    }catch(SecurityException ignored){}}

    /**
     * Initial great-circle bearing to the Kaaba: atan2 of the east part y over the north part x,
     * shifted into [0,360). From lat 0 at the Kaaba's longitude, dl is 0, so y is 0 and x is
     * positive, giving 0 (due north).
     */
    static double bearingTo(double lat,double lon){
        double f1=Math.toRadians(lat), f2=Math.toRadians(KAABA_LAT), dl=Math.toRadians(KAABA_LON-lon);
        double y=Math.sin(dl)*Math.cos(f2);
        double x=Math.cos(f1)*Math.sin(f2)-Math.sin(f1)*Math.cos(f2)*Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y,x))+360)%360;
    }

    /**
     * Each fix recomputes both bearing and declination, the angle between magnetic and true north
     * here and now, which onSensorChanged adds to the azimuth.
     */
    @Override public void onLocationChanged(Location l){ loc=l; bearing=bearingTo(l.getLatitude(),l.getLongitude());
        GeomagneticField gf=new GeomagneticField((float)l.getLatitude(),(float)l.getLongitude(),(float)l.getAltitude(),System.currentTimeMillis());
        declination=gf.getDeclination(); refreshText();}

    /**
     * Buffers reused on every sensor event instead of being allocated each time.
     */
    private final float[] rot=new float[9], orient=new float[3];
    @Override public void onSensorChanged(SensorEvent e){
        SensorManager.getRotationMatrixFromVector(rot,e.values);
        SensorManager.getOrientation(rot,orient);
        // orient[0] is in radians from -π to π, so after adding the declination the value is
        // wrapped; -10 becomes 350.
        float az=(float)Math.toDegrees(orient[0])+declination; az=(az+360)%360;
        // move a quarter of the shortest angular distance towards the new reading
        float diff=((az-azimuth+540)%360)-180; azimuth=(azimuth+0.25f*diff+360)%360;
        refreshText();
    }
    @Override public void onAccuracyChanged(Sensor s,int a){}
    @Override public void onProviderEnabled(String p){}
    @Override public void onProviderDisabled(String p){}
    @Override public void onStatusChanged(String p,int s,Bundle b){}

    private void refreshText(){
        // Checked in order: a missing sensor first, then waiting for permission or a fix, then the
        // alignment hint.
        if(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)==null) status.setText("هذا الجهاز لا يحتوي على حساس البوصلة.");
        else if(bearing==null) status.setText(hasLoc()?"جارٍ تحديد موقعك...":"اسمح بالوصول للموقع لحساب الاتجاه.");
        else status.setText("أدِر الهاتف حتى يتطابق السهم الذهبي مع علامة الكعبة");
        if(bearing==null){info.setText("");}
        else {
            // Uses the same wrap as the filter. With bearing 136 and azimuth 134.5, err is 1.5,
            // under the 3-degree tolerance, so the aligned text and green color are shown.
            float err=(float)(((bearing-azimuth)+540)%360-180);
            boolean aligned=Math.abs(err)<3;
            info.setText(aligned? "أنت متجه نحو القبلة": "القبلة " + Math.round(bearing) + "° من الشمال");
            info.setTextColor(aligned?0xFF7BD88F:0xFFF1EBDD);
        }
        // Runs on every sensor event, so the dial repaints at the sensor rate.
        compass.invalidate();
    }

    // Compass dial. Dial rotated by -azimuth so N stays on North; gold arrow at
    // the Kaaba bearing ends in a labelled Kaaba tile.
    private class Compass extends View {
        Compass(Context c){super(c);}
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        @Override protected void onDraw(Canvas cv){
            // The radius is 42% of the shorter side, leaving room for the pointer and the tile
            // that reach past the ring.
            int w=getWidth(),h=getHeight(); float cx=w/2f,cy=h/2f; float r=Math.min(w,h)*0.42f;
            // outer ring + ticks (rotating dial)
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(3)); p.setColor(0x66C9A24B);
            cv.drawCircle(cx,cy,r,p);
            // Everything up to the matching restore rotates with the dial, so dial content drawn
            // at angle θ appears on screen at θ minus azimuth.
            cv.save(); cv.rotate(-azimuth,cx,cy);
            p.setStrokeWidth(dp(2));
            // A tick every 30 degrees; the four at multiples of 90 are 16 dp long, the rest 8 dp.
            for(int deg=0;deg<360;deg+=30){
                cv.save(); cv.rotate(deg,cx,cy);
                cv.drawLine(cx, cy-r, cx, cy-r+dp(deg%90==0?16:8), p);
                cv.restore();
            }
            // N label on the rotating dial
            p.setStyle(Paint.Style.FILL); p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(dp(18)); p.setColor(0xFFF1EBDD);
            cv.drawText("N", cx, cy-r+dp(40), p);
            if(bearing!=null){
                // Nested inside the dial rotation, the arrow lands on screen at bearing minus
                // azimuth, so it points straight up when the phone faces the Qibla.
                cv.save(); cv.rotate(bearing.floatValue(),cx,cy);
                p.setColor(0xFFC9A24B);
                // gold arrowhead
                Path ar=new Path(); ar.moveTo(cx,cy-r+dp(6)); ar.lineTo(cx-dp(16),cy-dp(30)); ar.lineTo(cx+dp(16),cy-dp(30)); ar.close(); cv.drawPath(ar,p);
                p.setStrokeWidth(dp(5)); p.setStyle(Paint.Style.STROKE);
                cv.drawLine(cx,cy-dp(30),cx,cy+dp(30),p);
                // Kaaba tile at the arrow tip, with its label
                p.setStyle(Paint.Style.FILL);
                cv.drawRect(cx-dp(14),cy-r-dp(2),cx+dp(14),cy-r+dp(26),p);
                p.setColor(0xFF000000); p.setTextSize(dp(11));
                cv.drawText("الكعبة", cx, cy-r+dp(20), p);
                cv.restore();
            }
            cv.restore();
            // fixed heading pointer at top
            p.setColor(0xFFE9C46A); p.setStyle(Paint.Style.FILL);
            // Drawn after the outer restore, this pointer stays fixed at the top and marks where
            // the phone is facing.
            Path tri=new Path(); tri.moveTo(cx,cy-r-dp(14)); tri.lineTo(cx-dp(9),cy-r+dp(4)); tri.lineTo(cx+dp(9),cy-r+dp(4)); tri.close(); cv.drawPath(tri,p);
        }
    }
}
