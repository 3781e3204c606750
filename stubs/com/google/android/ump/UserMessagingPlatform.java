// Stand-in for Google's consent SDK (User Messaging Platform): not rebuilt here. The consent
// request succeeds at once, no form is shown, and ads may be requested.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
  private UserMessagingPlatform() {
  }

  public interface OnConsentFormDismissedListener {
    void onConsentFormDismissed(FormError error);
  }

  public static ConsentInformation getConsentInformation(Context context) {
    return new ConsentInformation() {
      @Override public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
          OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        onSuccess.onConsentInfoUpdateSuccess();
      }

      @Override public boolean canRequestAds() {
        return true;
      }
    };
  }

  public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
    listener.onConsentFormDismissed(null);
  }
}
