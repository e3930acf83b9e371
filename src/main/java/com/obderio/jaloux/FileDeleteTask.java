/*
 * deletes files off the main thread and reports one combined result; a failed delete does not stop
 * the remaining paths from being tried.
 */
package com.obderio.jaloux;

import android.os.AsyncTask;

import java.io.File;

/**
 * deletes the given paths in the background and tells the listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        /**
         * success is true only when every path was deleted.
         */
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(final DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;
        for (String path : paths) {
            // File.delete also returns false for a path that does not exist, so an absent file
            // counts as a failure.
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        listener.onDeleted(success);
    }
}
