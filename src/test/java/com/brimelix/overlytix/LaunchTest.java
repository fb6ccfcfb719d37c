/*
 * Starts the app as Android does: the manifest's MAIN/LAUNCHER intent is resolved to MainActivity,
 * which is brought up through its whole start. The README's start command runs this class alone;
 * the other tests launch through launch() too.
 */
package com.brimelix.overlytix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.webview.OverlayWebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The launcher intent is resolved through the package manager, as the system would, and is
     * checked to name MainActivity. setup() then runs create, start, postCreate, resume and
     * visible. The controller is returned so callers can later pause, recreate or destroy the same
     * activity. Each call builds a new activity in the same application.
     */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * This cast throws ClassCastException if the WebView was given any other client.
     */
    public static OverlayWebViewClient client(MainActivity activity) {
        return (OverlayWebViewClient) activity.webView.getWebViewClient();
    }

    /** A request as the WebView hands it to its client. */
    public static WebResourceRequest request(String url, String method, boolean mainFrame) {
        // The request returns fixed values: not a redirect, no user gesture, and an empty
        // immutable header map. Only the URL, method and main-frame flag vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void launchBuildsWebViewUnderSplashAndLoadsOrigin() {
        MainActivity activity = launch().get();
        WebView webView = activity.webView;
        // The WebView is child 0 and the splash child 1, so the splash is drawn on top until it is
        // removed.
        assertSame(webView, activity.rootLayout.getChildAt(0));
        FrameLayout splash = (FrameLayout) activity.rootLayout.getChildAt(1);
        assertSame(activity.splashView, splash);
        ImageView logo = (ImageView) splash.getChildAt(0);
        // Robolectric's drawable shadow records which resource the logo was inflated from.
        assertEquals(R.drawable.launch_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(MainActivity.LIVE_ORIGIN, shadowOf(webView).getLastLoadedUrl());

        WebSettings settings = webView.getSettings();
        // The app tag is appended to the default user agent, so only the suffix is checked.
        assertTrue(settings.getUserAgentString().endsWith(" OverlytixApp/1.1.3"));
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        // File and content URL access are both off, and mixed HTTP content is never allowed on the
        // page.
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(webView.getWebViewClient() instanceof OverlayWebViewClient);
    }
}
