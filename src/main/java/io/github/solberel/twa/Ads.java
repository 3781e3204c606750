/*
 * Shows one banner over the host layout, positioned from WebView coordinates. enable turns it on
 * or off on the UI thread; turning it on runs the consent check, and only if consent allows ads
 * does afterConsent initialise the SDK and set ready. slot then creates, loads and places the
 * banner lazily. Failed loads schedule retries on a main-thread Handler, and destroy removes the
 * view and any pending retries.
 */
package io.github.solberel.twa;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Banner ad managed from the app side.
 * Ads are requested only after the consent flow allows it. Whenever the ad is disabled,
 * not ready, or hidden, the banner is made invisible. Every platform call sits inside
 * try/catch so the host app does not crash because of the advertising SDK.
 */
class Ads {
  private static final String TAG = "TawbaAds";
  static final String UNIT = "ca-app-pub-0000000000000000/0000000000";

  private final Activity activity;
  private final FrameLayout root;
  private final Handler h = new Handler(Looper.getMainLooper());
  private AdView ad;
  /**
   * ready is never cleared by destroy, so re-enabling after a disable skips the consent flow;
   * starting stops a second consent request while one is pending.
   */
  private boolean enabled, ready, starting;
  private int fails;

  Ads(Activity activity, FrameLayout root) {
    this.activity = activity;
    this.root = root;
  }

  void enable(boolean on) {
    activity.runOnUiThread(() -> {
      enabled = on;
      if (!on) destroy(); else start();
    });
  }

  private void start() {
    if (ready || starting) return;
    starting = true;
    try {
      ConsentInformation ci = UserMessagingPlatform.getConsentInformation(activity);
      ConsentRequestParameters p = new ConsentRequestParameters.Builder().build();
      // Both the success and the failure callback end in afterConsent, so starting is cleared
      // whichever way the consent update goes.
      ci.requestConsentInfoUpdate(activity, p, () -> {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, err -> afterConsent(ci));
      }, err -> afterConsent(ci));
    } catch (Throwable e) { starting = false; }
  }

  private void afterConsent(ConsentInformation ci) {
    starting = false;
    try {
      // Without permission to request ads, ready stays false, so slot keeps the banner hidden and
      // never creates it.
      if (!ci.canRequestAds()) return;
      RequestConfiguration cfg = new RequestConfiguration.Builder()
          .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G).build();
      MobileAds.setRequestConfiguration(cfg);
      MobileAds.initialize(activity, st -> {});
      ready = true;
    } catch (Throwable e) { ready = false; }
  }

  // Place the banner scaled 1:1 with the WebView. If the ad is disabled, not ready, or hidden,
  // it is made invisible.
  void slot(float left, float top, float width, float height, boolean show) {
    activity.runOnUiThread(() -> {
      try {
        if (!enabled || !ready || !show) { if (ad != null) ad.setVisibility(View.INVISIBLE); return; }
        float dp = activity.getResources().getDisplayMetrics().density;
        if (ad == null) {
          ad = new AdView(activity);
          ad.setAdSize(AdSize.BANNER);
          ad.setAdUnitId(UNIT);
          FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
          root.addView(ad, lp);
          ad.setAdListener(new AdListener() {
            @Override public void onAdLoaded() { fails = 0; Log.i(TAG, "banner loaded"); }
            @Override public void onAdFailedToLoad(LoadAdError e) {
              fails++; Log.w(TAG, "banner failed code=" + e.getCode() + " msg=" + e.getMessage() + " try=" + fails);
              retry();
            }
          });
          load();
        }
        float adDp = 320f; // BANNER width in dp
        // Centres the 320 dp banner in the given box, then converts dp to pixels: left 0, width
        // 400 and density 2 give (0 + 40) * 2 = 80 px; a box narrower than 320 dp gives a negative
        // x, which is clamped to 0.
        float x = (left + (width - adDp) / 2f) * dp;
        ad.setTranslationX(x < 0 ? 0 : x);
        ad.setTranslationY(top * dp);
        ad.setVisibility(View.VISIBLE);
      } catch (Throwable e) { /* ads must never crash the app */ }
    });
  }

  private void load() {
    // The npa extra asks the AdMob adapter for non-personalised ads.
    Bundle extras = new Bundle(); extras.putString("npa", "1");
    if (ad != null) ad.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
  }

  // Exponential backoff from 1 minute, capped at 5 minutes.
  private void retry() {
    // fails is at least 1 here because the listener increments it first; the shift gives 1, 2 and
    // 4 minutes, then 8 minutes capped to 5 from the fourth failure on.
    long delay = Math.min(5 * 60 * 1000L, 60 * 1000L << Math.min(fails - 1, 3));
    // The delayed load is skipped if ads were disabled or the view destroyed in the meantime.
    h.postDelayed(() -> { if (enabled && ad != null) { Log.i(TAG, "retry load"); load(); } }, delay);
  }

  void hide() { activity.runOnUiThread(() -> { if (ad != null) ad.setVisibility(View.INVISIBLE); }); }

  void pause() { try { if (ad != null) ad.pause(); } catch (Throwable ignored) {} }
  void resume() { try { if (ad != null) ad.resume(); } catch (Throwable ignored) {} }

  private void destroy() {
    try {
      // Clears queued retries and resets the failure count, so a later enable starts the backoff
      // from one minute again.
      h.removeCallbacksAndMessages(null);
      if (ad != null) { root.removeView(ad); ad.destroy(); ad = null; }
      fails = 0;
    } catch (Throwable ignored) {}
  }
}
