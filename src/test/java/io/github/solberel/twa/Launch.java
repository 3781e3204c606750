package io.github.solberel.twa;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android would (README: the app's start command) and shows its first page. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void start() throws Exception {
    Page p = new Page(null);
    String url = shadowOf(p.web).getLastLoadedUrl();
    System.out.println("WebView loaded: " + url);
    System.out.println(p.body(url));
  }
}
