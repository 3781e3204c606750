// Stand-in for Google Mobile Ads: an ad service is not rebuilt here; initialising completes at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
  private MobileAds() {
  }

  public static void setRequestConfiguration(RequestConfiguration configuration) {
  }

  public static void initialize(Context context, OnInitializationCompleteListener listener) {
    listener.onInitializationComplete(null);
  }
}
