/*
 * Static helpers that read an attribute or a colour from a Context's theme, or wrap a context with
 * a theme overlay.
 */
package com.solneria.lyrics;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Looks up values of the current theme, e.g. the colour of text on the toolbar.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to, or 0 when the theme doesn't set it. */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The last argument follows references, so an attribute that points at another attribute
        // resolves to the final resource.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // A value given inline, such as a literal colour, has no resource id and also returns 0.
        return value.resourceId;
    }

    /** A context that applies the given style (a theme overlay) over the context's theme. */
    public static Context resolveThemeStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The primary text colour of the context's theme. */
    public static int getThemeColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // Opaque black is the fallback when the theme has no primary text colour.
            return a.getColor(0, 0xFF000000);
        } finally {
            // The TypedArray is given back after the colour is read, also when reading throws.
            a.recycle();
        }
    }
}
