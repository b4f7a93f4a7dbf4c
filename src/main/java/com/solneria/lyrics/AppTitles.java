/*
 * Gives the app's title as a string resource or text, preferring the manifest label and falling
 * back to R.string.app_name.
 */
package com.solneria.lyrics;

import android.content.Context;

/**
 * The app's title for texts such as "Listening to ...".
 */
public final class AppTitles {

    private AppTitles() {
    }

    /** The string resource of the app's title (its label). */
    public static int getTitleRes(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the label is not a resource, for example a literal string or no label
        // at all.
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /** The title for a string resource from getTitleRes; with none (0 or less), getTitleRes's own. */
    public static String getTitle(Context context, int titleRes) {
        // Any titleRes of 0 or below falls back to the app label.
        return context.getString(titleRes > 0 ? titleRes : getTitleRes(context));
    }
}
