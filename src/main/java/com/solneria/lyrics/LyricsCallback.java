/*
 * A one-method listener, so callers can pass a lambda or an anonymous class.
 */
package com.solneria.lyrics;

/**
 * Receives the tags read by AssetMetadataTask or RemoteMetadataTask on the main thread: null when
 * the file could not be read.
 */
public interface LyricsCallback {
    void onResult(LyricsResult result);
}
