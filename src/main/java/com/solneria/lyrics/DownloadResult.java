/*
 * An immutable snapshot of one stream status line, filled by the parser from six numbers and a
 * title. One shared EMPTY instance stands for no data.
 */
package com.solneria.lyrics;

/**
 * What a live stream's status page tells: listeners, peak, maximum, bitrate, whether the stream is
 * up (streamStatus other than 0) and the current song title.
 */
public class DownloadResult {
    /**
     * Zeros and an empty title. A page whose fields are all zero still gives a separate object, so
     * it is not mistaken for this one.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String title;

    /**
     * Package-private, so only code in this package, such as Downloader.parse, builds results.
     * Other callers get one from empty() or from the listener.
     */
    DownloadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * The one "no information" result; callers compare with it by identity.
     */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * The current song title, never null.
     */
    public String getTitle() {
        return title;
    }
}
