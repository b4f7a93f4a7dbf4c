/*
 * Lets a bound client in the same process reach the service object directly through serviceRef.
 */
package com.solneria.lyrics;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process. The service is held weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {

    /**
     * get() returns null once the service has been collected, so callers must check it.
     */
    public final WeakReference<S> serviceRef;

    public LocalBinder(final S service) {
        serviceRef = new WeakReference<>(service);
    }
}
