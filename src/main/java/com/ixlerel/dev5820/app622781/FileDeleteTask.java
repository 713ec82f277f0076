/*
 * An AsyncTask whose doInBackground tries every path and folds the results into one flag that
 * onPostExecute hands to the callback.
 */
package com.ixlerel.dev5820.app622781;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onFileDeleted(boolean wasDeleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // The loop keeps going after a failure, so every path is tried. Any false result,
        // including a missing file, makes the answer false. An empty list gives true.
        boolean deleted = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean wasDeleted) {
        callback.onFileDeleted(wasDeleted);
    }
}
