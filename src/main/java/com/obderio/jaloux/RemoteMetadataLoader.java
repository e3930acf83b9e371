/*
 * Runs one HEAD request off the main thread and reports the outcome to an AudioAsyncTaskHandler.
 * doInBackground keeps the response code in a field and returns null on any failure.
 * onPostExecute, which runs after it, picks onSuccess or onError from whether that result is null.
 */
package com.obderio.jaloux;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * asks a remote file's length with a HEAD request in the background and tells its handler on
 * the main thread: onSuccess with the Content-Length (-1 when the server sent none), else
 * onError with the HTTP code, -1 when the server could not be reached.
 */
public class RemoteMetadataLoader extends AsyncTask<String, Void, Long> implements PendingTask {
    private final AudioAsyncTaskHandler handler;
    /**
     * written in the background, read in onPostExecute.
     */
    private long errorCode = -1;

    public RemoteMetadataLoader(final AudioAsyncTaskHandler handler) {
        this.handler = handler;
    }

    /**
     * only the first url is asked; null means an error.
     */
    @Override
    protected Long doInBackground(final String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setRequestMethod("HEAD");
            // Stored before the check so that a non-OK reply reaches onError with its own code,
            // e.g. 404.
            errorCode = connection.getResponseCode();
            if (errorCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return (long) connection.getContentLength();
        } catch (IOException e) {
            // Makes sure a request that could not be made or read reports -1, whatever was stored
            // before the exception.
            errorCode = -1;
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path: success, non-OK reply and exception.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final Long length) {
        if (length != null) {
            handler.onSuccess(length);
        } else {
            handler.onError(errorCode);
        }
    }
}
