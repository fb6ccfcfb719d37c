/*
 * Hosts one full-screen WebView in a root FrameLayout, with a splash layer above it. onCreate
 * indexes the bundled www assets, uses the stored value 5 to decide whether the hosted origin is
 * first served from those assets, builds the WebView through createWebView, and then loads or
 * restores the page. OverlayWebViewClient shares the webView, rootLayout, splashView,
 * useLocalAssets and assetPaths fields with this class. It drives splash fading, asset serving and
 * WebView rebuilding through them. Back presses, whether from the legacy callback or from the API
 * 33+ dispatcher, all go through goBackOrFinish.
 */
package com.brimelix.overlytix;

import app.webview.ActivityBackCallback;
import app.webview.BackCallbackRegistrar;
import app.webview.EdgeToEdgeHelper;
import app.webview.InsetsListener;
import app.webview.OverlayWebViewClient;
import app.webview.RemoveViewRunnable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * WebView shell for OverlytiX.
 *
 * Loads the hosted web app, serving it from the bundled assets when required. A branded
 * splash is held over the WebView until the first page shows, then faded out.
 */
public class MainActivity extends Activity {

    /**
     * Used for fresh loads, the asset fallback and renderer restarts; onPageFinished matches
     * finished URLs against it as a prefix.
     */
    public static final String LIVE_ORIGIN = "https://webapp.example/OverlytiX/";
    /**
     * While this page is shown, goBackOrFinish finishes the activity rather than navigating back.
     */
    public static final String OFFLINE_URL = "file:///android_asset/offline.html";

    // OverlytiX theme colour (#010C2C), used for the root, WebView and splash backgrounds.
    public static final int BACKGROUND_COLOR = Color.rgb(1, 12, 44);

    /**
     * Replaced by createWebView after a renderer crash and set to null in onDestroy, hence the
     * null checks in the lifecycle methods.
     */
    public WebView webView;
    public FrameLayout rootLayout;
    /**
     * Non-null only until fadeOutSplash first runs; clearing it there makes later calls no-ops.
     */
    public FrameLayout splashView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(BACKGROUND_COLOR);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30+: draw edge-to-edge and apply the window insets ourselves.
            EdgeToEdgeHelper.enableEdgeToEdge(getWindow());
            rootLayout.setOnApplyWindowInsetsListener(new InsetsListener());
        } else {
            // Older versions: fitsSystemWindows pads the content away from the status/nav bars.
            rootLayout.setFitsSystemWindows(true);
        }
        setContentView(rootLayout);

        // Must run before the check below and before any request interception, since both read
        // assetPaths.
        collectAssetPaths("www");

        // Serve the hosted origin from the bundled assets until one of its pages has
        // finished loading (onPageFinished then stores seededVersion 5); after that the
        // origin is loaded live, and onReceivedError falls back to the assets if it fails.
        SharedPreferences prefs = getSharedPreferences("overlytix", MODE_PRIVATE);
        // With no bundled assets, local serving is never enabled here, so the origin is loaded
        // from the network from the start.
        if (!assetPaths.isEmpty() && prefs.getInt("seededVersion", 0) != 5) {
            useLocalAssets = true;
        }

        // rootLayout must already exist, because createWebView adds the WebView to it at index 0;
        // the splash added next therefore sits on top.
        createWebView();

        // Branded splash held above the WebView until the first page shows.
        FrameLayout splash = new FrameLayout(this);
        splash.setBackgroundColor(BACKGROUND_COLOR);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.launch_logo);
        // Logo is a centred 200 dp square.
        int logoSize = Math.round(200f * getResources().getDisplayMetrics().density);
        splash.addView(logo, new FrameLayout.LayoutParams(
            logoSize,
            logoSize,
            Gravity.CENTER));
        rootLayout.addView(splash, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        // Stored so the client callbacks can find and fade the splash.
        splashView = splash;

        // API 33+ system back: delegate to WebView history.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The callback holds this activity; on older versions onBackPressed leads to the same
            // goBackOrFinish.
            BackCallbackRegistrar.registerCallback(getOnBackInvokedDispatcher(), new ActivityBackCallback(this));
        }

        // Restoring is only tried when a saved bundle exists; if restoreState returns null, the
        // origin is loaded fresh, otherwise the saved history and page are kept.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(LIVE_ORIGIN);
        }
    }

    /**
     * Builds, configures and attaches a new WebView to the webView field; called from onCreate and
     * after renderer loss.
     */
    public final void createWebView() {
        webView = new WebView(this);
        webView.setBackgroundColor(BACKGROUND_COLOR);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setTextZoom(100);
        settings.setSupportZoom(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Block cleartext sub-resources on HTTPS pages.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // No file or content URI access from pages.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Keep the default WebView UA and append an app tag.
        settings.setUserAgentString(settings.getUserAgentString() + " OverlytixApp/1.1.3");

        // Each WebView gets its own client instance bound to this activity.
        webView.setWebViewClient(new OverlayWebViewClient(this));

        // Keep the WebView below any currently displayed splash.
        rootLayout.addView(webView, 0, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Static and keyed on the passed activity so the WebViewClient can call it; clearing
     * splashView before animating makes the fade run at most once per splash.
     */
    public static void fadeOutSplash(MainActivity activity) {
        final FrameLayout splash = activity.splashView;
        if (splash == null) {
            return;
        }
        activity.splashView = null;
        // Fades alpha to 0 over 220 ms, then RemoveViewRunnable detaches the splash from
        // rootLayout.
        splash.animate()
            .alpha(0f)
            .setDuration(220)
            .withEndAction(new RemoveViewRunnable(activity, splash))
            .start();
    }

    @Override
    public final void onBackPressed() {
        goBackOrFinish();
    }

    public final void goBackOrFinish() {
        // Example: on the offline page with history behind it, back finishes the activity instead
        // of returning to the page that failed.
        if (webView != null && webView.canGoBack() && !OFFLINE_URL.equals(webView.getUrl())) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Puts the WebView's history into the same bundle that onCreate later passes to
            // restoreState.
            webView.saveState(outState);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public final void onPause() {
        if (webView != null) {
            // Paired with onResume, so the WebView is paused while the activity is in the
            // background.
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        if (webView != null) {
            // Removed from the hierarchy before destroy; the null field then makes the other
            // lifecycle checks skip it.
            rootLayout.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    // -- Offline asset serving -------------------------------------------------------------

    // When true, requests for the hosted origin are served from assets/www
    // (see OverlayWebViewClient.shouldInterceptRequest).
    public boolean useLocalAssets;
    // Files under assets/www, relative to it.
    public final HashSet<String> assetPaths = new HashSet<>();

    public static boolean isLocalUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        // A null path is treated as empty, so the startsWith checks cannot throw.
        String path = uri.getPath() == null ? "" : uri.getPath();
        if ("file".equals(uri.getScheme())) {
            return path.startsWith("/android_asset/");
        }
        if ("https".equals(uri.getScheme()) && "webapp.example".equalsIgnoreCase(uri.getHost())) {
            return path.startsWith("/OverlytiX/") || path.equals("/OverlytiX");
        }
        return false;
    }

    public final void collectAssetPaths(String dir) {
        try {
            // Returns names directly inside dir, without the dir prefix.
            String[] entries = getAssets().list(dir);
            if (entries == null) {
                return;
            }
            for (String entry : entries) {
                String full = dir + "/" + entry;
                // Names with a dot are taken as files, the rest as directories.
                if (entry.contains(".")) {
                    // Example: www/js/app.js is stored as js/app.js, the relative form
                    // shouldInterceptRequest looks up.
                    assetPaths.add(full.substring("www/".length()));
                } else {
                    // The recursion keeps the full path, so the www/ prefix stripped above is
                    // present at every depth.
                    collectAssetPaths(full);
                }
            }
        } catch (IOException ignored) {
            // Unreadable directory — ignore.
        }
    }

    /**
     * Keys are lower-case extensions without the dot; files whose extension is missing here are
     * never served from assets.
     */
    public static final HashMap<String, String> MIME_TYPES = new HashMap<>();
    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("js", "text/javascript");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("csv", "text/csv");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("woff2", "font/woff2");
        MIME_TYPES.put("svg", "image/svg+xml");
    }

}
