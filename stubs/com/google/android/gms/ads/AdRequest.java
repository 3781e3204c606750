// Stand-in for Google Mobile Ads: an ad service is not rebuilt here.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
  private AdRequest() {
  }

  public static class Builder {
    public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
      return this;
    }

    public AdRequest build() {
      return new AdRequest();
    }
  }
}
