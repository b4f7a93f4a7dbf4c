package com.solneria.lyrics;

import android.content.Context;

/**
 * The app's title for texts such as "Listening to ...".
 */
public final class AppTitles {

    private AppTitles() {
    }

    /** The string resource of the app's title (its label). */
    public static int getIndex(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /** The title for a string resource from getIndex; with none (0 or less), getIndex's own. */
    public static String getTitle(Context context, int titleRes) {
        return context.getString(titleRes > 0 ? titleRes : getIndex(context));
    }
}
