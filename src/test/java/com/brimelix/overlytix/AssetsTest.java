/*
 * Jobs 4, 5 and 7: first-launch seeding from the bundled assets, serving them, and the fallback
 * to them or to the offline page when a load fails.
 */
package com.brimelix.overlytix;

import static com.brimelix.overlytix.LaunchTest.client;
import static com.brimelix.overlytix.LaunchTest.launch;
import static com.brimelix.overlytix.LaunchTest.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.webview.OverlayWebViewClient;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared preferences start empty in each Robolectric test, so the first launch here begins in the
 * unseeded state.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    static final String ORIGIN = MainActivity.LIVE_ORIGIN;

    @Test
    public void launchesServeAssetsUntilAPageOfTheOriginFinished() {
        // A first launch with nothing stored serves pages from the bundled assets.
        MainActivity first = launch().get();
        assertTrue(first.useLocalAssets);
        // The client of the first activity is still used after later launches, and the next launch
        // sees its change, so the switch is stored outside the activity. A finished page on
        // another host leaves the next launch on assets.
        client(first).onPageFinished(first.webView, "https://other.example/");
        assertTrue(launch().get().useLocalAssets);
        // Only a finished page under ORIGIN ends asset serving, and only for launches that come
        // after it.
        client(first).onPageFinished(first.webView, ORIGIN + "index.html");
        assertFalse(launch().get().useLocalAssets);
    }

    @Test
    public void bundledFilesOfTheOriginAreServedFromAssets() throws Exception {
        MainActivity activity = launch().get();
        OverlayWebViewClient client = client(activity);
        WebView view = activity.webView;
        // The path is relative to the test's working directory, so the served bytes are compared
        // with the source file itself.
        byte[] file = Files.readAllBytes(Paths.get("src/main/assets/www/index.html"));
        // The bare origin and its index.html resolve to the same bundled file, with the same MIME
        // type, encoding and no-cache header.
        for (String url : new String[] {ORIGIN, ORIGIN + "index.html"}) {
            WebResourceResponse response = client.shouldInterceptRequest(view, request(url, "GET", true));
            assertEquals("text/html", response.getMimeType());
            assertEquals("utf-8", response.getEncoding());
            assertEquals("no-cache", response.getResponseHeaders().get("Cache-Control"));
            assertArrayEquals(file, response.getData().readAllBytes());
        }
        // A null response lets the WebView fetch from the network. A file not in the bundle, a
        // POST, the same path on another host, or useLocalAssets turned off each give null.
        assertNull(client.shouldInterceptRequest(view, request(ORIGIN + "missing.html", "GET", true)));
        assertNull(client.shouldInterceptRequest(view, request(ORIGIN, "POST", true)));
        assertNull(client.shouldInterceptRequest(view, request("https://other.example/OverlytiX/", "GET", true)));
        activity.useLocalAssets = false;
        assertNull(client.shouldInterceptRequest(view, request(ORIGIN, "GET", true)));
    }

    @Test
    public void failedMainFrameLoadFallsBackToAssetsThenOfflinePage() {
        // A stored seededVersion makes this launch live rather than on assets, as the check after
        // the launch shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("overlytix", Context.MODE_PRIVATE)
                .edit().putInt("seededVersion", 5).commit();
        MainActivity activity = launch().get();
        OverlayWebViewClient client = client(activity);
        WebView view = activity.webView;
        assertFalse(activity.useLocalAssets);
        view.loadUrl(ORIGIN + "page.html");
        // A failed sub-resource (not main frame) and a failed main frame on another host both
        // leave the mode and the shown page unchanged.
        client.onReceivedError(view, request(ORIGIN + "app.js", "GET", false), null);
        client.onReceivedError(view, request("https://other.example/", "GET", true), null);
        assertFalse(activity.useLocalAssets);
        assertEquals(ORIGIN + "page.html", shadowOf(view).getLastLoadedUrl());

        // A failed main-frame load under the origin switches to assets and reloads ORIGIN. A
        // second failure while already on assets falls through to the offline page.
        client.onReceivedError(view, request(ORIGIN + "page.html", "GET", true), null);
        assertTrue(activity.useLocalAssets);
        assertEquals(ORIGIN, shadowOf(view).getLastLoadedUrl());
        client.onReceivedError(view, request(ORIGIN, "GET", true), null);
        assertEquals(MainActivity.OFFLINE_URL, shadowOf(view).getLastLoadedUrl());

        // With no bundled index.html, a live launch goes straight to the offline page.
        MainActivity bare = launch().get();
        bare.assetPaths.clear();
        client(bare).onReceivedError(bare.webView, request(ORIGIN, "GET", true), null);
        // With index.html absent from assetPaths, the failure never switches to assets.
        assertFalse(bare.useLocalAssets);
        assertEquals(MainActivity.OFFLINE_URL, shadowOf(bare.webView).getLastLoadedUrl());
    }
}
