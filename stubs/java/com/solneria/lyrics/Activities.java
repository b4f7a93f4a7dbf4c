package com.solneria.lyrics;

import android.content.Context;

/**
 * Stand-in for the analytics service, which is not part of this build: a screen's id is its
 * position in R.array.activity_000_classes (-1 if absent), its name the class name there.
 */
public final class Activities {

    private Activities() {
    }

    public static int getId(Context context, String className) {
        return java.util.Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    public static String getName(Context context, int id) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return id >= 0 && id < names.length ? names[id] : "";
    }
}
