/*
 * onStartCommand shows the work notification, then hands the intent to IntentService, which queues
 * it for onHandleIntent on the worker thread. There the map is fetched from AudioCacheService and
 * written, and the outcome goes out as one local broadcast, SAVED, ERROR or CANCELLED, with the
 * file name. A file name with no registered map is an ERROR and leaves the file untouched.
 */
package com.obderio.jaloux;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * writes the cache map registered under FILENAME to the private file of that name. Started with
 * startForegroundService, so each start enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.obderio.jaloux.extra.FILENAME";

    /**
     * set when the service is stopped from outside; the save in hand then writes nothing.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // runs for every start, before super queues the intent, so the foreground call is made
        // even when the intent is then dropped. The saver and the updater use different R.id
        // values, so their notifications do not replace each other.
        startForeground(R.id.audio_cache_saver_notification, workNotification(this, R.string.status_saving_cache));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * the small notification the saver and the updater show while they work. The "audio_cache"
     * channel is created by AudioCacheService, which starts both.
     */
    static Notification workNotification(Context context, int titleResId) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(titleResId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onDestroy() {
        // volatile: it is set on the main thread and read on the worker thread in onHandleIntent.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // checked before the write only; a stop that comes while the file is being written does
        // not interrupt it.
        if (cancelled) {
            send("CANCELLED", filename);
        } else if (cacheMap == null) {
            send("ERROR", filename);
        } else {
            try {
                cacheMap.write(this, filename);
                send("SAVED", filename);
            } catch (IOException e) {
                send("ERROR", filename);
            }
        }
    }

    private void send(final String name, final String filename) {
        Intent intent = new Intent("com.obderio.jaloux.AudioCacheSaver.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
}
