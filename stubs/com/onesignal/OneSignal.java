// Stand-in for the OneSignal push SDK: a push service is not rebuilt here, so this does nothing.
package com.onesignal;

import android.content.Context;

public final class OneSignal {
  private OneSignal() {
  }

  public static void initWithContext(Context context, String appId) {
  }
}
