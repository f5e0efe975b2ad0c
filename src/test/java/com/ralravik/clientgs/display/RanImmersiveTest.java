/*
 * Checks that RanImmersive.hide hides both system bars of a visible Activity and lets a swipe show
 * them for a while. It also checks that hiddenCount rises only for a call that changes something.
 */
package com.ralravik.clientgs.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RanImmersiveTest {
    @Test
    public void hideHidesBothBarsAndCountsOnlyAChange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        // hiddenCount is static and shared with other tests, so it is compared with the value read
        // before, not with zero.
        int before = RanImmersive.hiddenCount();

        RanImmersive.hide(activity);
        // Runs any work hide posted to the main looper before the insets are read.
        shadowOf(Looper.getMainLooper()).idle();

        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        assertFalse(insets.isVisible(WindowInsets.Type.statusBars()));
        assertFalse(insets.isVisible(WindowInsets.Type.navigationBars()));
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            activity.getWindow().getInsetsController().getSystemBarsBehavior());
        assertEquals(before + 1, RanImmersive.hiddenCount());

        RanImmersive.hide(activity);
        // Neither a second hide on bars already hidden nor a null Activity may raise the count,
        // and the null must not throw.
        RanImmersive.hide(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, RanImmersive.hiddenCount());
    }
}
