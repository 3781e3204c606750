// Stand-in for Google Mobile Ads: an ad service is not rebuilt here.
package com.google.android.gms.ads;

public class LoadAdError {
  private final int code;
  private final String message;

  public LoadAdError(int code, String message, String domain) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
