// Stand-in for Google Mobile Ads: an ad service is not rebuilt here.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
  void onInitializationComplete(Object status);
}
