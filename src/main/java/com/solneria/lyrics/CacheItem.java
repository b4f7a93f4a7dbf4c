package com.solneria.lyrics;

/**
 * One entry of an audio cache map: the cached file of a uri, whether it is kept (pinned), its
 * state and the play position.
 */
public class CacheItem {

    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    public boolean pinned;
    public State status = State.NONE;
    public String filePath = "";
    public String tempPath = "";
    public int progress = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
