/*
 * Jobs 3, 6, 8, 9, 10 and 11: splash fade, link steering, renderer loss, back, state across
 * recreation and lifecycle, through MainActivity as launched and its WebView's client.
 */
package com.brimelix.overlytix;

import static com.brimelix.overlytix.LaunchTest.client;
import static com.brimelix.overlytix.LaunchTest.launch;
import static com.brimelix.overlytix.LaunchTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.webview.ActivityBackCallback;
import app.webview.OverlayWebViewClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    static final String ORIGIN = MainActivity.LIVE_ORIGIN;

    @Test
    public void firstPageEventFadesSplashOutOnce() {
        MainActivity activity = launch().get();
        FrameLayout splash = activity.splashView;
        // The splash field is cleared as soon as the first page becomes visible, before the fade
        // runs.
        client(activity).onPageCommitVisible(activity.webView, ORIGIN);
        assertNull(activity.splashView);
        // The fade runs on the main looper. Idling it 300 ms lets the fade finish, after which the
        // splash is transparent and detached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0f, splash.getAlpha(), 0f);
        assertNull(splash.getParent());
        // A later page event finds no splash and does nothing, leaving the WebView as the only
        // child.
        client(activity).onPageFinished(activity.webView, ORIGIN);
        assertEquals(1, activity.rootLayout.getChildCount());
        assertSame(activity.webView, activity.rootLayout.getChildAt(0));
    }

    @Test
    public void localLinksStayAndOthersGoToOtherAppsOrAreDropped() {
        MainActivity activity = launch().get();
        OverlayWebViewClient client = client(activity);
        ShadowActivity shadow = shadowOf(activity);
        // Returning false lets the WebView load the URL itself. That happens for pages under the
        // origin and for the offline page, and neither starts an activity.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(ORIGIN + "a.html", "GET", true)));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(MainActivity.OFFLINE_URL, "GET", true)));
        assertNull(shadow.getNextStartedActivity());
        // Other hosts and non-web schemes are overridden and handed to another app as a browsable
        // ACTION_VIEW intent carrying the same URI. getNextStartedActivity consumes each intent it
        // returns.
        for (String url : new String[] {"https://other.example/x", "mailto:a@b.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(url, "GET", true)));
            Intent intent = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals(Uri.parse(url), intent.getData());
        }
        // An intent: URL is still overridden, but no activity is started for it.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("intent:#Intent;end", "GET", true)));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void lostRendererIsReplacedBelowSplash() {
        MainActivity activity = launch().get();
        WebView dead = activity.webView;
        // Returning true reports the lost renderer as handled. The dead WebView is destroyed and
        // detached.
        assertTrue(client(activity).onRenderProcessGone(dead, null));
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertNull(dead.getParent());
        assertNotSame(dead, activity.webView);
        // The replacement goes back in at index 0 with a splash above it again, and reloads the
        // origin.
        assertSame(activity.webView, activity.rootLayout.getChildAt(0));
        assertSame(activity.splashView, activity.rootLayout.getChildAt(1));
        assertEquals(ORIGIN, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughHistoryOrFinishes() {
        // This makes Robolectric route back presses through the OnBackInvokedDispatcher, so the
        // callback MainActivity registered is the top one there.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        MainActivity activity = launch().get();
        ShadowWebView web = shadowOf(activity.webView);
        // Two entries give the WebView history to step back through, so the first back calls
        // goBack once and keeps the activity open.
        web.pushEntryToHistory(ORIGIN);
        web.pushEntryToHistory(ORIGIN + "a.html");
        // The system back callback that MainActivity registered, as the dispatcher calls it.
        ((ActivityBackCallback) activity.getWindow().getDecorView().getViewRootImpl()
                .getOnBackInvokedDispatcher().getTopCallback()).onBackInvoked();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Once the offline page is pushed as the current entry, back finishes the activity instead
        // of stepping back.
        web.pushEntryToHistory(MainActivity.OFFLINE_URL);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A fresh launch with no pushed history also finishes on back.
        MainActivity fresh = launch().get();
        fresh.onBackPressed();
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void recreationRestoresTheShownPage() {
        ActivityController<MainActivity> controller = launch();
        shadowOf(controller.get().webView).pushEntryToHistory(ORIGIN + "b.html");
        // recreate() destroys the activity and builds a new one from its saved instance state. The
        // new WebView reports and loads the page that was shown, not the origin.
        controller.recreate();
        WebView restored = controller.get().webView;
        assertEquals(ORIGIN + "b.html", restored.getUrl());
        assertEquals(ORIGIN + "b.html", shadowOf(restored).getLastLoadedUrl());
    }

    @Test
    public void lifecycleReachesTheWebView() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        WebView webView = activity.webView;
        // setup() has already resumed the WebView.
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        // Destroying the activity destroys the WebView, removes it from the layout and clears the
        // field, so nothing holds the dead view.
        controller.stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(webView.getParent());
        assertNull(activity.webView);
    }
}
