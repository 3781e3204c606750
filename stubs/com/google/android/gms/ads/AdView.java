// Stand-in for Google Mobile Ads' banner: a plain View that shows no ad; loadAd reports
// onAdLoaded to its listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
  private AdListener listener;

  public AdView(Context context) {
    super(context);
  }

  public void setAdSize(AdSize size) {
  }

  public void setAdUnitId(String unitId) {
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public void loadAd(AdRequest request) {
    if (listener != null) listener.onAdLoaded();
  }

  public void pause() {
  }

  public void resume() {
  }

  public void destroy() {
  }
}
