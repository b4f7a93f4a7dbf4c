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

    /** The title for an index from getIndex. */
    public static String getTitle(Context context, int index) {
        return context.getString(index > 0 ? index : getIndex(context));
    }
}
