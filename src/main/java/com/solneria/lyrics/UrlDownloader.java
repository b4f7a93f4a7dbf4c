/*
 * A single static method streams an HTTP answer into a temporary sibling file and reports progress
 * to an optional listener, which may stop the transfer. It then renames the temporary file over
 * the target. Status and content type are checked before any file is created, so a refused answer
 * leaves no file. The connection is disconnected on every exit.
 */
package com.solneria.lyrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file. The data goes to a ".part" file beside the target, which takes the
 * target's name only when the whole answer has arrived.
 */
public class UrlDownloader {

    public interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getProgressInterval();

        /**
         * Receives the Content-Length, which is -1 when the server doesn't give one.
         */
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    /**
     * Returns false when the listener stopped the download, true when the file is complete. A
     * failed request, an answer of an unacceptable type, or a read or write error throws an
     * IOException with a message for the user.
     */
    public static boolean download(final String url, final File target, final String acceptHeader,
                                   final Collection<String> unacceptableMimeTypes,
                                   final ProgressListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header must be set before it; 4xx
            // and 5xx answers throw before the body is read.
            final int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("Server error " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off, so "text/html; charset=utf-8" is matched as "text/html".
                final String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unexpected answer of type " + mimeType + ": " + url);
                }
            }

            final File part = new File(target.getPath() + ".part");
            final long total = connection.getContentLength();
            if (listener != null) listener.setTotalBytes(total);
            // Without a listener the interval can't be reached, and the listener checks skip every
            // progress call.
            final int interval = listener != null ? listener.getProgressInterval() : Integer.MAX_VALUE;

            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[16384];
                long bytes = 0;
                long reported = 0;
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // With an interval of 65536 and full 16384-byte reads, reports come at 65536,
                    // 131072 and so on.
                    if (listener != null && bytes - reported >= interval) {
                        reported = bytes;
                        stopped = listener.onProgress(bytes);
                    }
                }
                // A final call covers the bytes after the last report, so the listener's last call
                // carries the full count unless it stopped the download earlier.
                if (!stopped && listener != null && bytes != reported) {
                    stopped = listener.onProgress(bytes);
                }
            }
            if (stopped) {
                // A stopped download deletes the part file and leaves any existing target
                // untouched.
                part.delete();
                return false;
            }
            // renameTo may not replace an existing file, so the old target is removed first.
            if (target.exists()) target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target.getPath());
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
