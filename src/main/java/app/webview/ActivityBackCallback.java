/*
 * Forwards each system back invocation to the activity's goBackOrFinish, which steps back in
 * WebView history or finishes the activity when there is no usable history.
 */
package app.webview;

import android.window.OnBackInvokedCallback;

import com.brimelix.overlytix.MainActivity;

/** Only instantiated on API 33+ (registered via BackCallbackRegistrar). */
public final class ActivityBackCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public ActivityBackCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        activity.goBackOrFinish();
    }
}
