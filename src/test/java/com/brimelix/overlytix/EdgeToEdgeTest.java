/*
 * Job 2: on API 30+ the window draws behind transparent system bars and rootLayout is padded by
 * the bars' insets.
 */
package com.brimelix.overlytix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.graphics.Insets;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EdgeToEdgeTest {

    @Test
    public void windowDrawsBehindBarsAndRootIsPaddedByTheirInsets() {
        // The window checks need the activity to run at API 30 or higher, where the helper and
        // insets listener are installed.
        MainActivity activity = LaunchTest.launch().get();
        Window window = activity.getWindow();
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());

        FrameLayout root = activity.rootLayout;
        // The first insets set only top and bottom.
        root.dispatchApplyWindowInsets(bars(Insets.of(0, 24, 0, 48)));
        assertEquals(24, root.getPaddingTop());
        assertEquals(48, root.getPaddingBottom());
        // The second dispatch overwrites all four sides, including bottom back to 0. This shows
        // the padding is replaced on each dispatch, not added to.
        root.dispatchApplyWindowInsets(bars(Insets.of(10, 30, 20, 0)));
        assertEquals(10, root.getPaddingLeft());
        assertEquals(30, root.getPaddingTop());
        assertEquals(20, root.getPaddingRight());
        assertEquals(0, root.getPaddingBottom());
    }

    /**
     * The insets carry only the systemBars type, which is the type the root's listener reads.
     */
    private static WindowInsets bars(Insets insets) {
        return new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), insets).build();
    }
}
