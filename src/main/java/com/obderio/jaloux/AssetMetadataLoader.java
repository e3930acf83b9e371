/*
 * runs as an AsyncTask: doInBackground reads the length off the main thread and onPostExecute
 * hands it to the handler on the main thread. This task only ever calls onSuccess.
 */
package com.obderio.jaloux;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * finds an asset's length in the background and tells its handler on the main thread.
 */
public class AssetMetadataLoader extends AsyncTask<AssetFileDescriptor, Void, Long> implements PendingTask {
    private final AudioAsyncTaskHandler handler;

    public AssetMetadataLoader(final AudioAsyncTaskHandler handler) {
        this.handler = handler;
    }

    /**
     * only the first descriptor is read, then closed: the caller opened it for this task alone.
     */
    @Override
    protected Long doInBackground(final AssetFileDescriptor... descriptors) {
        long length = descriptors[0].getLength();
        try {
            descriptors[0].close();
        } catch (IOException e) {
            // the length is read already
        }
        // a length the descriptor does not know, UNKNOWN_LENGTH, reaches onSuccess unchanged.
        return length;
    }

    @Override
    protected void onPostExecute(final Long length) {
        handler.onSuccess(length);
    }
}
