// Stand-in for androidx.webkit.WebViewAssetLoader (no registry here serves it): a small working
// replacement with the members the app calls.
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Answers https URLs of one domain from path handlers, the longest matching path prefix first. */
public final class WebViewAssetLoader {
  /** Answers a path below its prefix, or null when it has nothing for it. */
  public interface PathHandler {
    WebResourceResponse handle(String path);
  }

  /** Serves files from the app's assets folder. */
  public static final class AssetsPathHandler implements PathHandler {
    private final Context context;

    public AssetsPathHandler(Context context) {
      this.context = context;
    }

    @Override public WebResourceResponse handle(String path) {
      try {
        InputStream in = context.getAssets().open(path);
        String mime = mimeType(path);
        return new WebResourceResponse(mime, mime.startsWith("text/") ? "utf-8" : null, in);
      } catch (IOException e) {
        return null;
      }
    }
  }

  static String mimeType(String path) {
    String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
    switch (ext) {
      case "html": case "htm": return "text/html";
      case "js": case "mjs": return "text/javascript";
      case "css": return "text/css";
      case "json": return "application/json";
      case "svg": return "image/svg+xml";
      case "webp": return "image/webp";
      case "woff2": return "font/woff2";
      case "webmanifest": return "application/manifest+json";
      default:
        String guess = URLConnection.guessContentTypeFromName(path);
        return guess != null ? guess : "application/octet-stream";
    }
  }

  private final String domain;
  private final Map<String, PathHandler> handlers;

  private WebViewAssetLoader(String domain, Map<String, PathHandler> handlers) {
    this.domain = domain;
    this.handlers = handlers;
  }

  public WebResourceResponse shouldInterceptRequest(Uri url) {
    if (url == null || !"https".equals(url.getScheme()) || !domain.equals(url.getHost())) return null;
    String path = url.getPath() == null ? "/" : url.getPath();
    String best = null;
    for (String prefix : handlers.keySet())
      if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
    return best == null ? null : handlers.get(best).handle(path.substring(best.length()));
  }

  public static final class Builder {
    private String domain = "appassets.androidplatform.net";
    private final Map<String, PathHandler> handlers = new LinkedHashMap<>();

    public Builder setDomain(String domain) {
      this.domain = domain;
      return this;
    }

    public Builder addPathHandler(String path, PathHandler handler) {
      handlers.put(path, handler);
      return this;
    }

    public WebViewAssetLoader build() {
      return new WebViewAssetLoader(domain, handlers);
    }
  }
}
