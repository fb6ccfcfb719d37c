/*
 * Lets the activity's window draw behind the status and navigation bars on API 30+, with both
 * bars transparent so the root layout's theme colour shows behind them; InsetsListener then pads
 * the content away from the bars.
 */
package app.webview;

import android.graphics.Color;
import android.view.Window;

/** Only called on API 30+, where Window.setDecorFitsSystemWindows exists. */
public final class EdgeToEdgeHelper {

    public static void enableEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }
}
