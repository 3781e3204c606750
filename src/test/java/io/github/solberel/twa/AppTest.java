/*
 * Launches MainActivity through Page and checks three things: the WebView first loads the
 * app-asset index page, the WebViewClient answers that URL with HTML containing an h1, and the
 * launch initialized the OneSignal SDK.
 */
package io.github.solberel.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test public void startsOnTheBundledStartPage() throws Exception {
    Page p = new Page(null);
    String url = "https://appassets.androidplatform.net/index.html";
    assertEquals(url, shadowOf(p.web).getLastLoadedUrl());
    assertEquals("text/html", p.get(url).getMimeType());
    assertTrue(p.body(url).contains("<h1>"));
    assertTrue(com.onesignal.OneSignal.isInitialized());   // the start began the push SDK
  }
}
