/*
 * A read-only view of the cache state per item uri, plus StatusListener, which a cache map calls
 * after each real state change.
 */
package com.solneria.lyrics;

/**
 * What screens and adapters read from the audio cache: the stored play position and the cache
 * state of an item, keyed by its uri.
 */
public interface AudioCacheApi {

    int getProgress(String key);

    CacheItem.State getState(String key);

    boolean isCached(String key);

    /**
     * Told of every state change of a key in a cache map.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State status);
    }
}
