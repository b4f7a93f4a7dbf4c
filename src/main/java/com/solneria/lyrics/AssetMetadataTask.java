/*
 * A background task for a bundled asset. doInBackground reads four tags with a
 * MediaMetadataRetriever, and onPostExecute hands the LyricsResult, or null on failure, to the
 * callback on the main thread.
 */
package com.solneria.lyrics;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of a bundled asset file and hands them to the
 * callback on the main thread; null when the file can't be read.
 */
public class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, LyricsResult> implements TrackInfoTask {

    private final LyricsCallback callback;

    public AssetMetadataTask(LyricsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LyricsResult doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bundled asset lives inside the package file at an offset, so the descriptor, start
            // offset and length must all be passed; the bare descriptor would read from the start
            // of the package. Only the first descriptor passed is used.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource signals unreadable data with runtime exceptions, which turn into a
            // null result.
            return null;
        } finally {
            // Runs on success and on failure alike: the task releases the retriever and closes the
            // descriptor it was given, so callers must not reuse that descriptor.
            release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(LyricsResult result) {
        callback.onResult(result);
    }

    /**
     * A tag the file lacks reads as an empty string.
     */
    static LyricsResult readTags(MediaMetadataRetriever retriever) {
        String[] tags = new String[4];
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        // The tags are read in the order title, artist, album, year, which is also the order of
        // the LyricsResult constructor arguments.
        for (int i = 0; i < 4; i++) {
            String tag = retriever.extractMetadata(keys[i]);
            tags[i] = (tag != null ? tag : "");
        }
        return new LyricsResult(tags[0], tags[1], tags[2], tags[3]);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any exception from release is logged rather than passed on, so it cannot replace the
            // result or the exception already being returned.
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
