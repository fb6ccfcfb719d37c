/*
 * Registers an ActivityBackCallback at default priority on an API 33+ back dispatcher, so that
 * system back gestures reach the activity.
 */
package app.webview;

import android.window.OnBackInvokedDispatcher;

/** Registers the back callback with the API 33+ dispatcher. */
public abstract class BackCallbackRegistrar {

    public static void registerCallback(OnBackInvokedDispatcher dispatcher, ActivityBackCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
