/*
 * Deletes the given paths on a background thread and passes one combined flag to the callback on
 * the main thread.
 */
package com.solneria.lyrics;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;
        for (final String path : paths) {
            final File file = new File(path);
            // A missing file counts as deleted, so only a file that exists and still cannot be
            // deleted makes the result false. The loop carries on after a failure.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // A null callback is allowed; the files are still deleted.
        if (callback != null) {
            callback.onDeleteFinished(success);
        }
    }
}
