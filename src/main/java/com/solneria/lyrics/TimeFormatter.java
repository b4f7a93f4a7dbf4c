/*
 * Static formatters for durations and byte counts. The time patterns use Locale.US, so the digits
 * don't depend on the device locale. The sizes use the platform's short file-size form.
 */
package com.solneria.lyrics;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play positions, durations and download sizes for display.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A position or length in milliseconds as m:ss or h:mm:ss; negative counts as 0. */
    public static String formatTime(int millis) {
        // Integer division drops the milliseconds, so 59999 ms gives 0:59.
        return formatDuration(millis / 1000);
    }

    /** A length in seconds as m:ss or h:mm:ss; negative counts as 0. */
    public static String formatDuration(int seconds) {
        int s = Math.max(0, seconds);
        // 75 gives 1:15, 3600 gives 1:00:00 and 3725 gives 1:02:05; below an hour the minutes are
        // not padded.
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** Fills a format with two sizes, e.g. "Downloading %1$s of %2$s". */
    public static String formatProgress(Context context, long bytes, long total, String format) {
        // The format is filled with the default locale, unlike the time patterns.
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, total));
    }

    /** Fills a format with one size, e.g. "Downloading %1$s". */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** Bytes to whole kilobytes, the unit of download progress bars. */
    public static int toKilobytes(long bytes) {
        // Truncates, so 2047 bytes give 1; the int cast wraps for totals above about 2 TB.
        return (int) (bytes / 1024);
    }
}
