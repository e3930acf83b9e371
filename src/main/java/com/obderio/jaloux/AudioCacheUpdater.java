/*
 * onHandleIntent runs on the IntentService worker thread and ignores every other action. It
 * prefers the map registered with AudioCacheService, changing it in place, and otherwise builds
 * one from the file; the item is then marked and the whole map is written back. The result goes
 * out as SAVED or ERROR with a copy of all the received extras, so receivers know which file, key
 * and path it concerned.
 */
package com.obderio.jaloux;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED writes a finished download into a cache file that is not the current one: KEY
 * becomes cached at PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else the file's
 * content) and the file is saved. Started with startForegroundService, so each start enters the
 * foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.obderio.jaloux.extra.";

    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the same notification as the saver's, with its own id and text.
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.workNotification(this, R.string.status_updating_cache));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.obderio.jaloux.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        try {
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                // only a missing file is tolerated here; any other read failure falls to the outer
                // catch, so nothing is written and ERROR is sent.
                try {
                    cacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // a file not saved yet starts with this item alone.
                }
            }
            cacheMap.setFilePath(key, path);
            cacheMap.setIsCached(key, true);
            // with a registered map whose itemStatusListener is set, the listener is called here
            // on the worker thread; a map built above has none.
            cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.write(this, filename);
            send("SAVED", intent);
        } catch (IOException e) {
            send("ERROR", intent);
        }
    }

    /**
     * passes on every extra received.
     */
    private void send(final String name, final Intent received) {
        Intent intent = new Intent("com.obderio.jaloux.AudioCacheUpdater.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(received);
        broadcaster.sendBroadcast(intent);
    }
}
