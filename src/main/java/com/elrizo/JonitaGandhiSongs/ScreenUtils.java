package com.elrizo.JonitaGandhiSongs;

import android.content.Context;

/**
 * Facts about the screen that the layouts adapt to.
 */
public class ScreenUtils {
    /**
     * The smallest screen width, in dp, from which a device counts as a tablet.
     */
    private static final int TABLET_MIN_WIDTH_DP = 600;
    /**
     * The width of a phone's screen, in dp, for which the grids' span counts are given.
     */
    private static final int PHONE_WIDTH_DP = 360;

    /**
     * @return whether the configuration's smallest screen width is that of a tablet.
     */
    public static boolean isTablet(final Context context) {
        // smallestScreenWidthDp is the smaller of the screen's two sides, so rotating the device
        // does not change the answer.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    /**
     * @return the grid width, in pixels of the context's display, at which a grid's initial span
     * count gives the right column width.
     */
    public static int getIdealGridWidth(final Context context) {
        // At density 2.0 this is 360 × 2 = 720 px, and at 1.5 it is 540 px.
        return Math.round(PHONE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
