/*
 * Pads the view it is set on by the system bars' insets, so that with the window drawn
 * edge-to-edge the WebView and splash sit between the status and navigation bars, as
 * fitsSystemWindows does below API 30.
 */
package app.webview;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/** Set on the activity's root layout on API 30+. */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        // The padding already keeps the children clear of the bars.
        return WindowInsets.CONSUMED;
    }
}
