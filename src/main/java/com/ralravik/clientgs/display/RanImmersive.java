package com.ralravik.clientgs.display;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * Hides the Android status and navigation bars: through
 * WindowInsetsController on Android 11+ (API 30), and through the legacy
 * setSystemUiVisibility flags on older devices.
 */
public final class RanImmersive {

    private RanImmersive() {}

    /**
     * Only written on the UI thread, inside hide(). volatile lets other threads read the latest
     * count.
     */
    private static volatile int hidden;

    /** Number of hide requests that took effect. */
    public static int hiddenCount() {
        return hidden;
    }

    /** Queue an immersive hide on the UI thread. No-op for a null activity. */
    public static void hide(Activity activity) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // A request that finds the bars already hidden returns false and is not
                    // counted.
                    if (apply(activity)) hidden++;
                } catch (Throwable t) {
                    // a failed hide is swallowed; the count simply does not move
                }
            }
        });
    }

    private static boolean apply(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) return false;
        View decor = window.getDecorView();
        if (decor == null) return false;

        // Build.VERSION_CODES.R is API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets root = decor.getRootWindowInsets();
            int bars = WindowInsets.Type.statusBars()
                | WindowInsets.Type.navigationBars();
            // nothing to do when both bars are known to be hidden already
            boolean barVisible = root == null
                || root.isVisible(WindowInsets.Type.statusBars())
                || root.isVisible(WindowInsets.Type.navigationBars());
            if (!barVisible) return false;
            WindowInsetsController controller = window.getInsetsController();
            if (controller == null) return false;
            // TRANSIENT_BARS_BY_SWIPE mirrors the old IMMERSIVE_STICKY: bars
            // stay hidden and reappear briefly only on a swipe.
            controller.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(bars);
            // not counted while the insets are still unknown
            return root != null;
        }

        // Legacy path (API < 30).
        int legacy =
              View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // If every flag is already set, nothing changes and nothing is counted.
        if ((decor.getSystemUiVisibility() & legacy) == legacy) return false;
        // This replaces the whole visibility mask and clears any other flag set earlier.
        decor.setSystemUiVisibility(legacy);
        return true;
    }
}
