/*
 * Cancellation is cooperative: cancel only requests a stop, and the worker ends itself once it
 * sees isCancelled.
 */
package com.solneria.lyrics;

/**
 * A running load or save of a cache file. cancel is called from the main thread while the
 * worker polls isCancelled.
 */
public interface CacheTask {

    void cancel();

    boolean isCancelled();
}
