/*
 * When run, detaches the given view from the activity's root layout; fadeOutSplash passes one as
 * the end action of the fade, so the faded splash leaves the hierarchy.
 */
package app.webview;

import android.view.View;
import android.widget.FrameLayout;

import com.brimelix.overlytix.MainActivity;

public final class RemoveViewRunnable implements Runnable {
    public final MainActivity activity;
    public final View view;

    public RemoveViewRunnable(MainActivity activity, FrameLayout view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void run() {
        activity.rootLayout.removeView(view);
    }
}
