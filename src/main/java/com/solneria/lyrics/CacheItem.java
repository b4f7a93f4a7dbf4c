/*
 * A plain mutable record of one cache entry, whose public fields callers read and set directly.
 * State pairs each status with a string resource, and 0 marks a state that has no text.
 */
package com.solneria.lyrics;

import android.content.Context;

/**
 * One entry of an audio cache map: the cached file of a uri, whether it is kept (pinned), its
 * state and the play position.
 */
public class CacheItem {

    public enum State {
        NONE(0), READY(0), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded), CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error),
        STREAMING(R.string.status_streaming), PLAYING(R.string.status_playing), PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int textId;

        State(final int textId) {
            this.textId = textId;
        }

        /**
         * The status text shown for the state; "" for NONE and READY.
         */
        public String getDisplayText(final Context context) {
            // A textId of 0 has no resource behind it, so getString is never called with it.
            return textId != 0 ? context.getString(textId) : "";
        }
    }

    public boolean pinned;
    /**
     * A fresh item has status NONE and empty paths rather than nulls.
     */
    public State status = State.NONE;
    public String filePath = "";
    public String tempPath = "";
    /**
     * Starts at -1 before any position is set.
     */
    public int progress = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
