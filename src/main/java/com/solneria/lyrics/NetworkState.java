/*
 * Static checks that callers run before downloading or reading cached files. init must be called
 * once, with any context, before isOnline can answer, because the connectivity lookup needs the
 * stored context. The storage checks read Environment and work without init.
 */
package com.solneria.lyrics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether downloads and the cache can be used now: the network connection and the external
 * storage the cache lives on. It holds the application context given by init.
 */
public class NetworkState {

    /**
     * Only the application context is kept, so this static field never holds an activity alive.
     */
    private static Context context;

    /**
     * Until this runs, getContext returns null and isOnline reports false.
     */
    static void init(final Context ctx) {
        context = ctx.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

    /**
     * True when a network connection is up.
     */
    public static boolean isOnline() {
        // Before init this reports offline instead of failing.
        if (context == null) return false;
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True when the external storage that holds the downloaded files is mounted.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when cached files can be read and so stay in use.
     */
    public static boolean canReadCache() {
        final String state = Environment.getExternalStorageState();
        // Read-only media still allows reading, so cached files stay usable while writing is
        // blocked.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True when queued items may be downloaded now without being asked.
     */
    public static boolean canDownload() {
        // Both must hold: a connection to fetch from and mounted, writable storage to save to.
        return isOnline() && isAvailable();
    }
}
