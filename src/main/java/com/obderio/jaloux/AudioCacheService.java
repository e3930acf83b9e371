/*
 * Runs as a started and bound service that keeps one current audio cache map, downloads audio
 * files into the cache folder and reports each step as a local broadcast. Loading, saving,
 * downloading and updating other cache files are handed to separate services by intent. Their
 * results come back as local broadcasts to four inner receivers registered in onCreate, which
 * update the map and the shared fields loadingFile, savingFile, pendingDownloads and
 * activeDownloads. Maps are kept in a static table keyed by cache file name, so a loaded or merged
 * map can be picked up by name. Status changes and loads stamp lastChangeTime and a confirmed save
 * moves lastSaveTime; when the last active download ends, the map is saved if it changed and the
 * foreground notification is removed.
 */
package com.obderio.jaloux;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Name of the cache file the current map belongs to, empty until setCurrentFile runs. Each
     * download is tagged with it, and the downloader receiver compares results against it.
     */
    String currentFile = "";
    /**
     * A file name to load once the running save ends. The saver receiver loads it and clears it,
     * and loadFile clears it when that same name starts loading.
     */
    private String pendingFile = "";
    /**
     * Static, so registrations outlive a single service instance. It is created as a
     * ConcurrentHashMap on the first registration and stays null until then, which getCacheMap
     * treats as no map.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // cache maps by file name

    /**
     * Wall-clock times in ms. Changes count as unsaved while lastChangeTime is later than
     * lastSaveTime: a change at 5000 after a save confirmed with start 4000 is unsaved, while a
     * change at 3000 is not.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * when the save in flight started; a confirmed save moves lastSaveTime back to it.
     */
    private long saveStartTime;

    /**
     * Null or empty names are ignored. A null map removes the entry and so unregisters the file; a
     * non-null map replaces whatever is held under that name.
     */
    public static void registerCacheMap(@Nullable final String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is held
     * under the name; setCurrentFile reads null as "this file still needs loading".
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Stored under the key "notfound_" plus the name, in the private preferences file that
     * isMarkedNotFound reads. apply() writes to disk asynchronously, but later reads through
     * SharedPreferences already see the flag.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPrefs != null) {
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The name must not be null, because its length is read first. An empty name is never reported
     * as marked, and a name that was never marked reads as false.
     */
    static boolean isMarkedNotFound(final Context context, final String filename) {
        if (filename.length() > 0) {
            final SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            return sharedPrefs != null && sharedPrefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Strictly greater, so a change stamped in the same ms as the save start counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFile. saveCache drops the call when currentFile is empty
     * or that file is already saving; the changes then stay marked unsaved for a later attempt.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            saveCache(currentFile, cacheMap);
        }
    }

    /**
     * Uses the same action as sendFailed but carries no message and an empty FILE extra, so
     * listeners cannot tell which item or file failed.
     */
    final void sendError() {
        final Intent error = new Intent();
        error.setAction("com.obderio.jaloux.AudioCache.broadcast.ERROR");
        // Each intent sent by this class carries CATEGORY_DEFAULT, so a receiving filter must list
        // that category, since every category of an intent has to be in the filter.
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.obderio.jaloux.extra.FILE", "");
        broadcaster.sendBroadcast(error);
    }

    final void sendFailed(final String fromUri, final String errorMessage) {
        final Intent error = new Intent();
        error.setAction("com.obderio.jaloux.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.obderio.jaloux.extra.ERROR_MESSAGE", errorMessage);
        error.putExtra("com.obderio.jaloux.extra.FILE", fromUri);
        broadcaster.sendBroadcast(error);
    }

    /**
     * Name of the file whose save is in flight, or empty. A saver result is acted on only when its
     * name matches, and saveCache refuses a second save of the same name.
     */
    private String savingFile;

    /**
     * Handles the three outcomes of a save started by saveCache. Each outcome ends the save by
     * clearing savingFile and then loads pendingFile if one is set; only SAVED also advances
     * lastSaveTime and broadcasts again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obderio.jaloux.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obderio.jaloux.extra.FILENAME");
                // A result for another name is ignored. An example is an earlier save whose
                // savingFile was overwritten when saveCache started a save of a different file.
                if (filename != null && filename.equals(savingFile)) {
                    // only a confirmed save moves lastSaveTime, so a cancelled or failed save
                    // leaves the changes marked unsaved. Changes made while it ran stay unsaved.
                    lastSaveTime = saveStartTime;
                    final Intent send = new Intent();
                    send.setAction("com.obderio.jaloux.AudioCache.broadcast.SAVED");
                    send.addCategory(Intent.CATEGORY_DEFAULT);
                    send.putExtra("com.obderio.jaloux.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(send);
                    // Cleared before the pending load, so a following saveCache for the same name
                    // is no longer refused.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.obderio.jaloux.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obderio.jaloux.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    sendCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.obderio.jaloux.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obderio.jaloux.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    sendError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }

    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Saves the current map under any given name, not only currentFile; the SAVE_CACHE action
     * comes through here.
     */
    final void saveFile(final String filename) {
        saveCache(filename, cacheMap);
    }

    private void saveCache(@Nullable final String filename, final AudioCacheMap cacheMap) {
        // Skipped for a missing name or map, and while the same name is still saving, so at most
        // one save per name is in flight. Starting a save of another name replaces savingFile.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registering before the start makes getCacheMap(filename) return this map once the
            // saver runs, even after the service switches maps.
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.obderio.jaloux.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, so on Android 8 and later it may start while the
            // app is in the background and must then call startForeground itself.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Name of the file whose load is in flight, or empty. CANCELLED, FILE_NOT_FOUND and ERROR
     * results count only for this name.
     */
    private String loadingFile;

    /**
     * Applies loader results. A LOADED with the MERGE_AND_DELETE flag folds another file's map
     * into the current one and retires that file. A plain LOADED for currentFile adopts the loaded
     * map. A LOADED for another name that is loading only broadcasts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obderio.jaloux.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obderio.jaloux.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.obderio.jaloux.extra.MERGE_AND_DELETE", false)) {
                        boolean handled = false;
                        // Nothing happens and nothing is broadcast when the file is currentFile
                        // itself or when no map is registered under its name.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                // The map being merged takes over the service's listeners, because
                                // it is about to become the current map.
                                cacheMap.listener = mapListener;
                                cacheMap.itemStatusListener = itemListener;
                                if (cacheMap != AudioCacheService.this.cacheMap) {
                                    if (AudioCacheService.this.cacheMap != null) {
                                        // The current map's items are merged into the loaded map,
                                        // not the other way round; the loaded map object becomes
                                        // the current one.
                                        cacheMap.merge(AudioCacheService.this.cacheMap);
                                    }
                                }
                                AudioCacheService.this.cacheMap  = cacheMap;
                                // Now registered under currentFile, so a later save writes the
                                // merged content to the current file. The source file's own entry
                                // is removed below.
                                registerCacheMap(currentFile, AudioCacheService.this.cacheMap);
                                // mark it as not found and delete its file
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteListener() {
                                                @Override
                                                public void onDeleted(boolean success) {
                                                }
                                            }
                                    );
                                    task.execute(new String[]{path});
                                }
                                // Marked even when no file existed on disk, so isMarkedNotFound
                                // reports the merged file as gone from then on.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    // Removed by name, so only currentFile still leads to the
                                    // merged map.
                                    cacheMaps.remove(filename);
                                }
                                handled = true;
                            }
                        }
                        if (handled) {
                            // The merge changed the current map, so it is stamped unsaved; the
                            // next save-if-changed writes it to currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // With replaceMap true, setCurrentFile adopts the map registered under
                        // this name and merges the previous current map into it if they are
                        // different objects.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // Stamped as changed, so the loaded state is written back by a SAVE_CACHE
                        // with ONLY_IF_CHANGED or when the last download ends.
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        // another file's map stays registered for a later setCurrentFile.
                        sendLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.obderio.jaloux.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obderio.jaloux.extra.FILENAME");
                // Only the file that is currently loading reports a cancel; cancels for other
                // names are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    sendCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.obderio.jaloux.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.obderio.jaloux.extra.FILENAME");
                // For a merge source, a missing file is only marked not found. Nothing is
                // broadcast and loadingFile stays as it is.
                if (intent.getBooleanExtra("com.obderio.jaloux.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            } else if ("com.obderio.jaloux.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obderio.jaloux.extra.FILENAME");
                // Errors while loading a merge source are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.obderio.jaloux.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
        }

    }
    private AudioCacheLoaderReceiver loaderReceiver;

    final void sendLoaded(final String filename) {
        final Intent loaded = new Intent();
        loaded.setAction("com.obderio.jaloux.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.obderio.jaloux.extra.FILENAME", filename);
        broadcaster.sendBroadcast(loaded);
    }

    final void sendCancelled(final String filename) {
        final Intent cancelled = new Intent();
        cancelled.setAction("com.obderio.jaloux.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.obderio.jaloux.extra.FILENAME", filename);
        broadcaster.sendBroadcast(cancelled);
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or that name is already loading. Loading
     * another name replaces loadingFile, and the earlier load's results are then ignored, except a
     * LOADED for currentFile or one flagged for merging.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.obderio.jaloux.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // A pending request for the same name is now being served, so it is cleared.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * switches to the cache map registered for the file, creating and loading one if none is registered yet
     * @param filename name of the cache file
     * @param replaceMap if true, the previous map is merged into an already registered map
     */
    final void setCurrentFile(@NonNull final String filename, final boolean replaceMap) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        // With no map registered, a fresh empty map becomes current at once and is registered, so
        // the later LOADED for this name finds it. When that LOADED calls back here with
        // replaceMap true, the registered map is the same object and nothing is merged, unless
        // another map was registered under the name in the meantime.
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(mapListener);
            this.cacheMap.itemStatusListener = itemListener;
            registerCacheMap(filename, this.cacheMap);
            loadFile(filename);
        } else {
            cacheMap.listener = mapListener;
            cacheMap.itemStatusListener = itemListener;
            // Merges only when asked and only when the maps are different objects, so switching
            // back to the current file never merges a map into itself.
            if (replaceMap && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // Changes even while a save of the old name is in flight; that save keeps its own
        // registered map.
        currentFile = filename;
    }

    /**
     * These accessors fall back to neutral values while cacheMap is null, as after onDestroy:
     * false, an empty path or CacheItem.getDefault().
     */
    public final boolean hasItem(final String fromUri) {
        return this.cacheMap != null ? this.cacheMap.hasItem(fromUri) : false;
    }

    public final boolean isCached(final String fromUri) {
        return this.cacheMap != null ? this.cacheMap.isCached(fromUri) : false;
    }

    public final String getFilePath(final String fromUri) {
        return this.cacheMap != null ? this.cacheMap.getFilePath(fromUri) : "";
    }

    public final CacheItem getCacheItem(final String fromUri) {
        return this.cacheMap != null ? this.cacheMap.getCacheItem(fromUri) : CacheItem.getDefault();
    }

    /**
     * the path of that file name in the cache folder.
     */
    public final String getCachePath(final String filename) {
        // Built by string concatenation only; nothing checks that the file exists.
        return AudioCacheMap.getFilePath() + "/" + filename;
    }

    /**
     * Must stay declared above cacheMap. Instance field initializers run top to bottom, so the
     * constructor call in cacheMap's initializer receives this listener rather than null.
     */
    private AudioCacheMap.AudioCacheMapListener mapListener = new AudioCacheMap.AudioCacheMapListener() {
        @Override
        public void onFileDeleted(@NonNull String fromUri, String toPath, boolean success) {
            // Turns the map's delete result into a DELETED broadcast, or into an ERROR whose
            // message names the path.
            if (success) {
                sendDeleted(fromUri, toPath);
            } else {
                sendFailed(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The map that every public accessor works on. setCurrentFile and merges replace it, and
     * onDestroy sets it to null. Its itemStatusListener is set in onCreate, not here.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every item status change counts as an unsaved change, is broadcast as STATUS_CHANGE with the
     * enum name, and is passed on to listener when one is set.
     */
    private CacheLoader.ItemStatusListener itemListener = new ItemStatusListener() {
        @Override
        public void onItemStatusChanged(@NonNull String fromUri, @NonNull CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            final Intent send = new Intent();
            send.setAction("com.obderio.jaloux.AudioCache.broadcast.STATUS_CHANGE");
            send.addCategory(Intent.CATEGORY_DEFAULT);
            send.putExtra("com.obderio.jaloux.extra.STATUS", status.name());
            send.putExtra("com.obderio.jaloux.extra.FILE", fromUri);
            broadcaster.sendBroadcast(send);
            if (listener != null) {
                listener.onItemStatusChanged(fromUri, status);
            }
        }
    };

    final void sendDeleted(final String fromUri, final String toPath) {
        final Intent deleted = new Intent();
        deleted.setAction("com.obderio.jaloux.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.obderio.jaloux.extra.FROM_URI", fromUri);
        deleted.putExtra("com.obderio.jaloux.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(deleted);
    }
    final void sendDownloaded(final String fromUri, final String toPath) {
        final Intent downloaded = new Intent();
        downloaded.setAction("com.obderio.jaloux.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.obderio.jaloux.extra.FROM_URI", fromUri);
        downloaded.putExtra("com.obderio.jaloux.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(downloaded);
    }

    /**
     * Only flips the item's cached flag; no file is downloaded or deleted here.
     */
    public final void setPinned(final String fromUri, final boolean pin) {
        if (this.cacheMap != null) {
            this.cacheMap.setIsCached(fromUri, pin);
        }
    }

    /**
     * only an item the map holds takes the state.
     */
    public final void setState(final String fromUri, final CacheItem.State state) {
        if (this.cacheMap != null && this.cacheMap.hasItem(fromUri)) {
            this.cacheMap.getCacheItem(fromUri).state = state;
        }
    }

    /**
     * the item's remembered play position in ms; only an item the map holds keeps it.
     */
    public final void setPosition(final String fromUri, final int position) {
        if (this.cacheMap != null && this.cacheMap.hasItem(fromUri)) {
            this.cacheMap.getCacheItem(fromUri).position = position;
        }
    }

    public final void setProgress(final String fromUri, final int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Sets the status on the current map only; this method broadcasts nothing itself.
     */
    public final void onItemStatusChanged(final String fromUri, final CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemStatus(fromUri, status);
        }
    }

    /**
     * Applies FileDownloader results to the current map and keeps activeDownloads and
     * pendingDownloads in step. A result counts when its cache file name is currentFile or the
     * current map already holds the item. A DOWNLOADED for another cache file is also handed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.obderio.jaloux.extra.AUDIO_CACHE_FILENAME");
            // Downloads are tagged with currentFile when they start, so this is false for a
            // download started before a switch to another cache file.
            boolean isCurrentAudioCacheFile = cacheFileName != null && cacheFileName.equals(currentFile);
            if ("com.obderio.jaloux.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.obderio.jaloux.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentAudioCacheFile || cacheMap.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.obderio.jaloux.extra.TO_PATH");
                        // Marks the item as downloading and adds it to pendingDownloads, so a
                        // repeated download() for it returns at once.
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUri);
                        sendDownloading(fromUri, path);
                    }
                }
            }
            // A separate if rather than an else-if; the two actions differ, so at most one of
            // these branches runs.
            if ("com.obderio.jaloux.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obderio.jaloux.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentAudioCacheFile || cacheMap.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.obderio.jaloux.extra.TO_PATH");
                        // The cached flag is set before the status, so anything reacting to the
                        // DOWNLOADED status already sees the item as cached.
                        cacheMap.setIsCached(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.obderio.jaloux.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obderio.jaloux.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone, nothing to play
                                }
                            }
                        }
                        // Read before the URI is removed from pendingDownloads below, because
                        // after the removal isPendingDownload would return false.
                        boolean hideNotification = isCurrentAudioCacheFile || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(fromUri, path);
                        if (hideNotification) {
                            // Example: two queued downloads raise activeDownloads to 2. The first
                            // result lowers it to 1 and the notification stays; the second lowers
                            // it to 0, the map is saved if changed and the foreground notification
                            // is removed. The clamp keeps extra results from pushing the count
                            // below 0.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true /* removeNotification */);
                            }
                        }
                    }
                    // Runs whether or not the current map holds the item. AudioCacheUpdater is
                    // started as a foreground service with all original extras plus the cache file
                    // name, key and path.
                    if (!isCurrentAudioCacheFile) {
                        String path = intent.getStringExtra("com.obderio.jaloux.extra.TO_PATH");
                        // If any of the file name, URI or path is missing, the handoff is skipped.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent intentUpdater = new Intent("com.obderio.jaloux.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                intentUpdater.putExtras(intent.getExtras());
                            }
                            intentUpdater.putExtra("com.obderio.jaloux.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            intentUpdater.putExtra("com.obderio.jaloux.extra.KEY", fromUri);
                            intentUpdater.putExtra("com.obderio.jaloux.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentUpdater);
                        }
                    }
                }
            } else if ("com.obderio.jaloux.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.obderio.jaloux.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentAudioCacheFile || cacheMap.hasItem(fromUri)) {
                        final long progressBytes = intent.getLongExtra("com.obderio.jaloux.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.obderio.jaloux.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.obderio.jaloux.extra.TO_PATH");
                        String filename = "";
                        // Only the last path segment is shown: TO_PATH "/cache/audio/song.mp3"
                        // gives "song.mp3". A path without '/' is split on its last backslash, and
                        // a path with neither is shown whole.
                        if (path != null) {
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filename = path.substring(index + 1);
                            } else {
                                filename = path;
                            }
                        }
                        // Reuses the shared builder and the foreground notification id, so this
                        // updates the notification shown by startForeground instead of adding a
                        // new one. The byte counts are cast to int for setProgress.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) max, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.obderio.jaloux.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obderio.jaloux.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentAudioCacheFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Only a download tagged with the current file or still pending lowers
                        // activeDownloads.
                        if (isCurrentAudioCacheFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true /* removeNotification */);
                            }
                        }
                    }
                }
            } else if ("com.obderio.jaloux.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.obderio.jaloux.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentAudioCacheFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.obderio.jaloux.extra.ERROR_MESSAGE");
                        // A message from the downloader goes out through sendFailed together with
                        // the URI; without a message, the generic ERROR with neither is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            sendFailed(fromUri, errorMessage);
                        } else {
                            sendError();
                        }
                        if (isCurrentAudioCacheFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true /* removeNotification */);
                            }
                        }
                    }
                }
            }
        }

    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set in onCreate and used for the progress updates.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager broadcaster;
    /**
     * Number of queued downloads not yet finished. download() raises it, the terminal receivers
     * lower it, and it is clamped at 0; while it is above 0 the service stays in the foreground.
     */
    private int activeDownloads;
    /**
     * URIs queued and not yet finished. The set is null rather than empty, so every reader checks
     * for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional extra receiver of item status changes; it is skipped while null.
     */
    private CacheLoader.ItemStatusListener listener;

    /**
     * Built once and then reused, so text and progress set on it stay until changed. The channel
     * id must match the channel created in onCreate, because on Android 8 and later a notification
     * on an unknown channel is not shown.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(final String fromUri) {
        if (pendingDownloads == null) {
            // Created on the first add; emptied sets are dropped back to null by the receivers.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(final String fromUri) {
        // False for a null URI and while no download is pending.
        return pendingDownloads != null && fromUri != null ? pendingDownloads.contains(fromUri) : false;
    }

    final void sendDownloading(final String fromUri, final String toPath) {
        final Intent downloading = new Intent();
        downloading.setAction("com.obderio.jaloux.AudioCache.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("com.obderio.jaloux.extra.FROM_URI", fromUri);
        downloading.putExtra("com.obderio.jaloux.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(downloading);
    }

    /**
     * just downloads it.
     * @param fromUri the file uri
     */
    public final boolean downloadFile(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * queues a download of the file unless it is already pending or cached
     * @param fromUri the file uri
     * @param force retrieve the file even if it already was downloaded ok.
     * @param autoplay passed on to the downloader
     * @param autoplayIntent sent once the file was downloaded, if autoplay is set
     * @return true if the file is pending, already cached or its download was started
     */
    public final boolean download(final String fromUri, final boolean force, final boolean autoplay, final PendingIntent autoplayIntent) {
        // A pending URI returns true at once without a second start, even with force set.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached item whose file has gone from disk falls through and is downloaded again.
            if (!force && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                    final Intent downloaded = new Intent();
                    downloaded.setAction("com.obderio.jaloux.AudioCache.broadcast.ALREADY_IN_CACHE");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra("com.obderio.jaloux.extra.FROM_URI", fromUri);
                    downloaded.putExtra("com.obderio.jaloux.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(downloaded);
                    return true;
                }
            }
            // With the cache setting off, nothing is started and the call returns false.
            if (CacheSettings.isActive()) {
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // only a queued download is counted and keeps the service in the foreground;
                // the terminal broadcasts lower the count again.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);

                // Creates the cache folder, and its parents, if it is missing.
                new File(cacheMap.getFilePath()).mkdirs();
                // The map derives the target path from the URI and stores it on the item before
                // the downloader starts, so getFilePath already answers while the download runs.
                String toPath = cacheMap.getAutoFileName(fromUri);
                cacheMap.setFilePath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.obderio.jaloux.extra.FROM_URI", fromUri);
                intent.putExtra("com.obderio.jaloux.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.obderio.jaloux.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.obderio.jaloux.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now; the downloader
                // receiver compares result intents that carry this name against currentFile.
                intent.putExtra("com.obderio.jaloux.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.obderio.jaloux.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.obderio.jaloux.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE is always false for the downloader; force only decides whether an
                // existing cached file is skipped here.
                intent.putExtra("com.obderio.jaloux.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.obderio.jaloux.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * deletes the cached file of the item and resets its status to READY
     * @param fromUri the file uri
     * @return true if the item was cached
     */
    public final boolean deleteFile(final String fromUri) {
        // Requires an active cache and a cached item. Returns true for such an item even when its
        // path is empty and nothing is done.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isActive() && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A missing file is treated as already deleted: the flags are reset at once and no
                // DELETED broadcast is sent.
                if (!file.exists()) {
                    cacheMap.setIsCached(fromUri, false);
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                } else {
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteListener() {
                                @Override
                                public void onDeleted(boolean success) {
                                    // cacheMap is read when the task finishes, so the flags are
                                    // reset on whichever map is current then, if the service
                                    // still has one.
                                    if (success) {
                                        if (cacheMap != null) {
                                            cacheMap.setIsCached(fromUri, false);
                                            cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                                        }
                                        sendDeleted(fromUri, path);
                                    } else {
                                        sendFailed(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }
                    );
                    // Deleted in the background; the result arrives through onDeleted.
                    task.execute(new String[]{path});
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created first, because every send method and every receiver registration below needs it.
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration. Its
            // id "audio_cache" is the one the notification builder uses.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY instance, so listeners are never attached to
        // EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Set here rather than at the field, because itemListener is declared after cacheMap and
        // is still null while cacheMap's initializer runs.
        cacheMap.itemStatusListener = itemListener;

        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obderio.jaloux.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obderio.jaloux.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obderio.jaloux.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obderio.jaloux.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obderio.jaloux.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obderio.jaloux.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obderio.jaloux.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obderio.jaloux.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filter);
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obderio.jaloux.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obderio.jaloux.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obderio.jaloux.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obderio.jaloux.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obderio.jaloux.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obderio.jaloux.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obderio.jaloux.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no result broadcast reaches the map after it is
        // detached below.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is set to null, because saveCache reads the map. The SAVED result
        // is no longer received, so lastSaveTime is left as it is.
        saveIfChanged();
        // Listeners are detached because the map can stay referenced from the static cacheMaps
        // after this service is gone.
        if (cacheMap != null) {
            cacheMap.itemStatusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent must carry an action. An unknown action, or one that is ignored below,
        // does nothing.
        String action = intent.getAction();
        if (action.equals("com.obderio.jaloux.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obderio.jaloux.extra.FILENAME");
            // An empty FILENAME extra falls back to currentFile; with both empty, saveCache
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only while there are unsaved changes;
            // without it, the save always runs.
            if ((!intent.getBooleanExtra("com.obderio.jaloux.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())) {
                saveFile(filename);
            }
        } else if (action.equals("com.obderio.jaloux.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obderio.jaloux.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.obderio.jaloux.AudioCache.action.SET_ITEM")) {
            // setting single items is not handled here
        } else if (action.equals("com.obderio.jaloux.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra is passed as force, so it only bypasses the already-in-cache
            // check.
            download(intent.getStringExtra("com.obderio.jaloux.extra.FROM_URI"), intent.getBooleanExtra("com.obderio.jaloux.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.obderio.jaloux.extra.AUTOPLAY", false), intent.getParcelableExtra("com.obderio.jaloux.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.obderio.jaloux.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.obderio.jaloux.extra.FROM_URI"));
        }
// else if START. ignore.

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients had unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles results of the AudioCacheUpdater handoff, which the downloader receiver starts for
     * downloads tagged with another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obderio.jaloux.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.obderio.jaloux.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.obderio.jaloux.extra.PATH");
                    if (intent.getBooleanExtra("com.obderio.jaloux.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.obderio.jaloux.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone, nothing to play
                            }
                        }
                    }
                    // A key still pending here was not in the current map when its DOWNLOADED
                    // arrived, so its count is released now. Otherwise no count is held for it
                    // here and only DOWNLOADED is sent.
                    boolean hideNotification = isPendingDownload(key);
                    if (hideNotification) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true /* removeNotification */);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.obderio.jaloux.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.obderio.jaloux.extra.KEY");
                // A cancel or error from the handoff only releases the count of a key that is
                // still pending; nothing is broadcast for it.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true /* removeNotification */);
                    }
                }
            } else if ("com.obderio.jaloux.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obderio.jaloux.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true /* removeNotification */);
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

}
