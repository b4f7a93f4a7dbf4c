/*
 * Lists the states of a playlist's load, expand and save steps: each step has an in-progress value
 * and an error value, with further values for results and cancellation.
 */
package com.solneria.lyrics;

/**
 * What a PlaylistManager last did. The managers keep name() in their shared preferences and send
 * it in their broadcasts, and read it back with valueOf(), so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
