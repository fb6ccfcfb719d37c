/*
 * Steers navigation, page events, load failures, renderer loss and request serving for the
 * activity's WebView. Local URIs stay in the WebView, while web, mail and phone links go to other
 * apps. Page events fade out the splash, and once a page under the hosted origin finishes, the
 * value 5 is stored so later launches stop starting from the assets. Main-frame failures switch to
 * bundled assets or the offline page, and a lost renderer rebuilds the WebView. While the
 * activity's useLocalAssets flag is set, request interception serves bundled files.
 */
package app.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brimelix.overlytix.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

public final class OverlayWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public OverlayWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Keep in-app URLs inside the WebView; hand everything else to the system.
        Uri uri = request.getUrl();
        // Returning false lets the WebView load the URL itself; MainActivity.isLocalUri treats
        // asset file URLs and paths under the hosted origin as local.
        if (MainActivity.isLocalUri(uri)) {
            return false;
        }
        // A null scheme becomes empty, so it matches none of the four cases and the link is
        // dropped.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("https") || scheme.equals("http") || scheme.equals("mailto") || scheme.equals("tel")) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException ignored) {
                // Nothing installed that can handle this link — just drop it.
            }
        }
        // True for every non-local URL, so the WebView never navigates away itself; schemes other
        // than the four listed are silently ignored.
        return true;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // fadeOutSplash clears splashView before animating, so whichever of this callback and
        // onPageCommitVisible comes first does the fade, and later calls do nothing.
        MainActivity.fadeOutSplash(activity);
        // A page of the hosted origin has finished loading: from the next launch on,
        // the origin is loaded live instead of from the bundled assets.
        if (url != null && url.startsWith(MainActivity.LIVE_ORIGIN)) {
            // The value is read back in onCreate on the next launch; apply writes it
            // asynchronously.
            activity.getSharedPreferences("overlytix", Context.MODE_PRIVATE)
                    .edit().putInt("seededVersion", 5).apply();
        }
    }

    @Override
    public final void onPageCommitVisible(WebView view, String url) {
        MainActivity.fadeOutSplash(activity);
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only react to failures of top-level navigation, not sub-resources.
        if (!request.isForMainFrame() || !MainActivity.isLocalUri(request.getUrl())) {
            return;
        }
        // Loading the live page failed: switch to the bundled copy if there is one
        // and reload, otherwise show the offline page.
        if (!activity.useLocalAssets && activity.assetPaths.contains("index.html")) {
            // Example: the first main-frame failure with the flag false and index.html bundled
            // sets the flag and reloads the origin, which shouldInterceptRequest now serves from
            // assets; a later failure goes to the offline page.
            activity.useLocalAssets = true;
            view.loadUrl(MainActivity.LIVE_ORIGIN);
            return;
        }
        // Reached when assets are already in use or no index.html is bundled.
        view.loadUrl(MainActivity.OFFLINE_URL);
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The WebView's renderer is gone: tear the dead WebView down and build a
        // fresh one. Returning true tells the system we handled it.
        activity.rootLayout.removeView(activity.webView);
        // createWebView then assigns a new instance to activity.webView and inserts it at index 0,
        // below any splash still shown.
        activity.webView.destroy();
        activity.createWebView();
        // The new WebView always starts at the origin; the dead view's history is not carried
        // over.
        activity.webView.loadUrl(MainActivity.LIVE_ORIGIN);
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // While useLocalAssets is set, GET requests for files under /OverlytiX/ on the
        // hosted origin are served from assets/www, if the file is bundled.
        if (!activity.useLocalAssets || !"GET".equalsIgnoreCase(request.getMethod())) {
            // Returning null lets the WebView fetch the request over the network as usual.
            return null;
        }
        Uri uri = request.getUrl();
        if (uri == null || !"https".equals(uri.getScheme())
                || !"webapp.example".equalsIgnoreCase(uri.getHost())) {
            return null;
        }
        String path = uri.getPath();
        if (path == null || !path.startsWith("/OverlytiX/")) {
            return null;
        }
        String rel = path.substring("/OverlytiX/".length());
        if (rel.isEmpty()) {
            rel = "index.html";
        }
        // Files that are not bundled are fetched from the network instead.
        if (!activity.assetPaths.contains(rel)) {
            return null;
        }
        int dot = rel.lastIndexOf('.');
        // Example: js/app.js yields extension js and text/javascript; a name without a dot, or an
        // extension not in MIME_TYPES, gets no type and is fetched normally.
        String mime = MainActivity.MIME_TYPES.get(dot < 0 ? "" : rel.substring(dot + 1).toLowerCase(Locale.ROOT));
        if (mime == null) {
            return null;
        }
        try {
            InputStream in = activity.getAssets().open("www/" + rel);
            // Text and JSON are decoded as UTF-8; responses are marked no-cache.
            boolean text = mime.startsWith("text/") || mime.equals("application/json");
            // Charset is null for binary types such as images and fonts.
            WebResourceResponse response = new WebResourceResponse(mime, text ? "utf-8" : null, in);
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-cache");
            response.setResponseHeaders(headers);
            return response;
        } catch (IOException e) {
            // An asset that cannot be opened falls back to the network fetch.
            return null;
        }
    }
}
