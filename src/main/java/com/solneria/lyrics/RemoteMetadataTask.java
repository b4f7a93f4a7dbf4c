/*
 * AsyncTask whose background step reads the tags through MediaMetadataRetriever and whose
 * main-thread step passes the result to the callback. readTags and release are shared with
 * AssetMetadataTask.
 */
package com.solneria.lyrics;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a remote audio file (by its URL) and hands them
 * to the callback on the main thread; null when the file can't be read.
 */
public class RemoteMetadataTask extends AsyncTask<String, Void, LyricsResult> implements TrackInfoTask {

    private final LyricsCallback callback;

    public RemoteMetadataTask(LyricsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LyricsResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is read; the two-argument form takes a network URL with request
            // headers, here none.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both the success and the failure path, so the retriever is always passed to
            // release.
            AssetMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(LyricsResult result) {
        callback.onResult(result);
    }
}
