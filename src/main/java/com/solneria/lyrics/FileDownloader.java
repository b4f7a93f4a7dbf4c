/*
 * Downloads one URL at a time to a file on IntentService's worker thread and reports each stage as
 * a local broadcast that copies the extras of the request. onHandleIntent reads a request, checks
 * it against cancels recorded for queued URIs, and calls downloadFile, which resolves the target
 * file, holds a Wi-Fi lock and passes a ProgressReporter to UrlDownloader. Cancel intents are
 * handled in onStartCommand on the main thread: they either set the running reporter's flag or
 * record the URI in queuedCancels. The volatile fields fromUri, timestamp, cancelled and
 * progressReporter carry this state between the two threads, and destroying the service marks the
 * current download as cancelled.
 */
package com.solneria.lyrics;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    public static final String EXTRA_FROM_URI = "com.solneria.lyrics.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.solneria.lyrics.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.solneria.lyrics.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.solneria.lyrics.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.solneria.lyrics.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.solneria.lyrics.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.solneria.lyrics.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.solneria.lyrics.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.solneria.lyrics.extra.ERROR_MESSAGE";

    public static final String BROADCAST_DOWNLOADING = "com.solneria.lyrics.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.solneria.lyrics.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.solneria.lyrics.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.solneria.lyrics.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.solneria.lyrics.FileDownloader.broadcast.ERROR";
    private static final String ACTION_CANCEL = "com.solneria.lyrics.FileDownloader.action.CANCEL";

    /**
     * Set only in onDestroy; onHandleIntent then reports the current request as cancelled instead
     * of downloaded.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request onHandleIntent took last, read by onStartCommand on the
     * main thread; they keep their values after that request ends, and a timestamp of 0 means none
     * was given.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Cancels that came for requests still queued, by URI, with their timestamps; onHandleIntent
     * skips such a request by the same timestamp rule as for the running one.
     */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

    /**
     * Assigned in onCreate; all broadcasts go through it, so they stay inside this app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Reporter of the latest download; a cancel sets its flag, and its onProgress then returns
     * true.
     */
    volatile ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a running download stops at its next progress report and
        // onHandleIntent broadcasts CANCELLED.
        cancelled = true;
        if (progressReporter != null) progressReporter.cancelled = true;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel applies when either timestamp is 0 or the cancel is not older than the
                // request: a cancel stamped 100 matches a request stamped 90 or 100 but not one
                // stamped 120.
                boolean timestampValid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // A null URI cancels whatever runs; an empty one never matches. Each cancel is
                // broadcast as it comes, and the requests queued behind still run.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid) {
                    if (progressReporter != null) progressReporter.cancelled = true;

                    // Reports the URI taken last, not the one in the cancel, so a null-URI cancel
                    // still names what it stopped.
                    broadcastCancelled(this.fromUri, intent);
                }
                // A request still queued is skipped when its turn comes.
                else if (fromUri.length() > 0 && !fromUri.equals(this.fromUri)) {
                    // The entry stays until onHandleIntent next takes a request for this URI; a
                    // newer cancel for the same URI replaces its timestamp.
                    queuedCancels.put(fromUri, timestamp);
                    broadcastCancelled(fromUri, intent);
                }
            }
        }

        // Every intent, cancels included, is handed to IntentService and queued for
        // onHandleIntent, which is why that method returns early for cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Stored before the download starts so a cancel arriving meanwhile can match them.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
        else {
            // remove consumes the recorded cancel, so it skips only one request for that URI; a
            // skipped request gets no further broadcast here because its CANCELLED was already
            // sent.
            Long cancelTimestamp = queuedCancels.remove(fromUri);
            boolean cancelledWhileQueued = cancelTimestamp != null && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
            File file = cancelledWhileQueued ? null : downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancel from onDestroy wins over a finished file; a null file without it means a
            // cancel or an error was already broadcast.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            }
            else if (file != null) {
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        WifiManager.WifiLock wifiLock = null;
        // Null when either argument is missing; every step below is then skipped and null is
        // returned.
        File targetPath = fromUri == null || toPath == null ? null : new File(toPath);

        if (targetPath != null && targetPath.isDirectory()) {
            // The name comes from the URL alone, as no Content-Disposition or MIME type is given:
            // a URL ending in /a.mp3 with directory d gives d/a.mp3.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            targetPath = new File(targetPath, fileName);
        }

        // An existing file is kept as it is when overwriting is not wanted
        if (targetPath != null && !overwrite && targetPath.exists()) return targetPath;

        // An existing file kept by the check above still gets a DOWNLOADED broadcast from
        // onHandleIntent, with no DOWNLOADING or progress broadcasts before it.
        if (targetPath != null) try {
            // WIFI_MODE_FULL keeps Wi-Fi active during the transfer; with reference counting off,
            // the single release in finally frees it however many times it was acquired.
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                // If acquire throws this exception, the download goes on without the lock.
                try { wifiLock.acquire(); } catch (UnsupportedOperationException ex) { ex.printStackTrace(); }
            }

            broadcastDownloading(fromUri, targetPath.getAbsolutePath(), intent);
            // A new reporter for each download, with a copy of the request so progress broadcasts
            // carry its extras; storing it in the field lets onStartCommand and onDestroy reach
            // it.
            progressReporter = new ProgressReporter(fromUri, new Intent(intent));
            // A download stopped by a cancel gives no file.
            return UrlDownloader.download(fromUri, targetPath, acceptHeader, unacceptableMimeTypes, progressReporter) ? targetPath : null;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // Only an IOException becomes an ERROR broadcast; null is returned after it, so
            // onHandleIntent sends nothing more unless the service was destroyed.
            broadcastError(fromUri, ex.getMessage(), intent);
        }
        finally {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }

        return null;
    }


    /**
     * Listener for one download: it sets how often progress is reported, broadcasts each report
     * with the request's extras, and holds the cancel flag written from the main thread.
     */
    final class ProgressReporter implements UrlDownloader.ProgressListener {
        /**
         * Stays 0 until setTotalBytes is called.
         */
        private long totalBytes;

        private String fromUri;
        private Intent intent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        // Bytes between progress reports: 5% of the total, but at least 2 MB
        @Override
        public final int getProgressInterval() {
            // With a 100 MB total, 5% is 5242880 bytes; with 10 MB it is 524288, so the 2097152
            // floor applies, as it does while the total is still 0.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and the flag is returned as true.
            if (!cancelled) broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            return cancelled;
        }
    }


    private void broadcastDownloading(String url, String path, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The request's extras are copied first so the puts below replace its URI and path with
        // the resolved values.
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String url, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String url, String path, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String url, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Extras are copied only when present.
        if (sourceIntent != null && sourceIntent.getExtras() != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, url);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String url, String errorMsg, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null && sourceIntent.getExtras() != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);

        broadcastManager.sendBroadcast(intent);
    }
}
