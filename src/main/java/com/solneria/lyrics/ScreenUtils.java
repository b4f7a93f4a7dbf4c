/*
 * Two static helpers: a screen size-class test and the reference width converted to pixels.
 */
package com.solneria.lyrics;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for layouts that adapt their column count.
 */
public class ScreenUtils {

    /** The width, in dp, of the phone screen that a layout's column count was chosen for. */
    private static final int REFERENCE_WIDTH_DP = 360;

    public static boolean isLargeScreen(Context context) {
        // Keeps only the size bits of screenLayout; LARGE and XLARGE pass, NORMAL and SMALL don't.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The reference width in pixels. */
    public static int getReferenceWidth(Context context) {
        // For example, density 2.0 gives 720 px and density 1.5 gives 540 px.
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
