// Stand-in for Google Mobile Ads: an ad service is not rebuilt here.
package com.google.android.gms.ads;

public class RequestConfiguration {
  public static final String MAX_AD_CONTENT_RATING_G = "G";

  private RequestConfiguration() {
  }

  public static class Builder {
    public Builder setMaxAdContentRating(String rating) {
      return this;
    }

    public RequestConfiguration build() {
      return new RequestConfiguration();
    }
  }
}
