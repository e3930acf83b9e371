/*
 * works on its IntentService worker thread, one intent at a time: onHandleIntent reads the named
 * file into a fresh map and ends with exactly one local broadcast, FILE_NOT_FOUND, ERROR,
 * CANCELLED or LOADED. Each broadcast carries back the file name and the MERGE_AND_DELETE flag it
 * was started with. The map is registered only on the way to LOADED, and the flag is only passed
 * back: this class does not act on it.
 */
package com.obderio.jaloux;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * reads the private file FILENAME into a new cache map and registers it under that name with
 * AudioCacheService, which takes it from there when the LOADED broadcast arrives.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.obderio.jaloux.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.obderio.jaloux.extra.MERGE_AND_DELETE";

    /**
     * set when the service is stopped from outside; the map in hand is then not registered.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // volatile, because onDestroy runs on the main thread while onHandleIntent reads the flag
        // on the worker thread.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        try {
            cacheMap.read(this, filename);
        } catch (FileNotFoundException e) {
            send("FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        } catch (IOException e) {
            send("ERROR", filename, mergeAndDelete);
            return;
        }
        if (cancelled) {
            send("CANCELLED", filename, mergeAndDelete);
            return;
        }
        // registering comes before the broadcast, so a LOADED receiver can already fetch the map.
        AudioCacheService.registerCacheMap(filename, cacheMap);
        send("LOADED", filename, mergeAndDelete);
    }

    private void send(final String name, final String filename, final boolean mergeAndDelete) {
        Intent intent = new Intent("com.obderio.jaloux.AudioCacheLoader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcaster.sendBroadcast(intent);
    }
}
