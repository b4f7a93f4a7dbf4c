/*
 * Wraps a startActivity call in a Runnable, so whoever holds it can run the launch later.
 */
package com.solneria.lyrics;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run; handed to AdManager to open the next screen after an interstitial.
 */
public class IntentLauncher implements Runnable {

    private final Context context;
    private final Intent intent;

    public IntentLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK on the intent, set by the
        // caller.
        context.startActivity(intent);
    }
}
