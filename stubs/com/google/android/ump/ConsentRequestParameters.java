// Stand-in for Google's consent SDK (User Messaging Platform): not rebuilt here.
package com.google.android.ump;

public class ConsentRequestParameters {
  private ConsentRequestParameters() {
  }

  public static class Builder {
    public ConsentRequestParameters build() {
      return new ConsentRequestParameters();
    }
  }
}
