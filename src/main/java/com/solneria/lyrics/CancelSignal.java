/*
 * Cooperative cancellation with a single flag that is never reset.
 */
package com.solneria.lyrics;

/**
 * A CacheTask that is only a cancel flag.
 */
public class CancelSignal implements CacheTask {

    /**
     * volatile, so the worker sees the main thread's write without locking.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
