/*
 * Builds MainActivity through Robolectric's full lifecycle, optionally from a saved-state bundle,
 * and exposes the WebView, its layout root and the JavaScript bridge registered as AndroidApp. get
 * and body hand a synthetic GET request straight to the WebView's client. Tests therefore see what
 * the app serves for a URL without any real page load.
 */
package io.github.solberel.twa;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** MainActivity built as Android starts it, with its WebView's parts as the page reaches them. */
class Page {
  final ActivityController<MainActivity> ctl;
  final MainActivity act;
  final FrameLayout root;
  final WebView web;

  Page(Bundle saved) {
    ctl = Robolectric.buildActivity(MainActivity.class);
    if (saved == null) ctl.setup(); else ctl.setup(saved);
    act = ctl.get();
    // The content frame's first child is a FrameLayout whose first child must be the WebView; both
    // casts depend on that layout.
    root = (FrameLayout) ((FrameLayout) act.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) root.getChildAt(0);
  }

  /**
   * Returns the object the activity registered under the name AndroidApp, cast to
   * MainActivity.Bridge.
   */
  MainActivity.Bridge bridge() {
    return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("AndroidApp");
  }

  WebResourceResponse get(String url) {
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, req(url));
  }

  String body(String url) throws Exception {
    WebResourceResponse r = get(url);
    // Null means the client did not intercept the URL or gave no data stream; otherwise the whole
    // stream is read as UTF-8.
    return r == null || r.getData() == null ? null : new String(r.getData().readAllBytes(), "UTF-8");
  }

  /**
   * A main-frame GET with a user gesture and no headers.
   */
  static WebResourceRequest req(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
