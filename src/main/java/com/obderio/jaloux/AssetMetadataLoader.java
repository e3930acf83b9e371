package com.obderio.jaloux;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/**
 * finds an asset's length in the background and tells its handler on the main thread.
 */
public class AssetMetadataLoader extends AsyncTask<AssetFileDescriptor, Void, Long> implements PendingTask {
    private final AudioAsyncTaskHandler handler;

    public AssetMetadataLoader(final AudioAsyncTaskHandler handler) {
        this.handler = handler;
    }

    /**
     * only the first descriptor is read.
     */
    @Override
    protected Long doInBackground(final AssetFileDescriptor... descriptors) {
        return descriptors[0].getLength();
    }

    @Override
    protected void onPostExecute(final Long length) {
        handler.onSuccess(length);
    }
}
