/*
 * keeps one CacheItem per source uri. Lookups fall back to CacheItem.getDefault without adding
 * anything, while every setter goes through putItem, so setting any field of an unknown uri
 * creates its item. setItemStatus also derives the item's state and notifies itemStatusListener.
 * write and read turn the map into the JSON file and back, and merge joins two maps. File names
 * are stored without a folder and joined to getFilePath() when asked for.
 */
package com.obderio.jaloux;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * the cache items by uri. The saver, the updater and the loader write it to and read it from a
 * private file as one JSON object: each uri names an object with the item's fields.
 */
public class AudioCacheMap {

    public interface AudioCacheMapListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * a shared map that stands for none; AudioCacheService replaces it with its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * concurrent, since the saver writes the map from its worker thread while the service
     * changes it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMapListener listener;
    CacheLoader.ItemStatusListener itemStatusListener;

    public AudioCacheMap(final AudioCacheMapListener listener) {
        this.listener = listener;
    }

    /**
     * the cache folder, under external storage.
     */
    public static String getFilePath() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    public boolean hasItem(final String fromUri) {
        return items.containsKey(fromUri);
    }

    public boolean isCached(final String fromUri) {
        // hasItem can be true while this is false: an item exists as soon as any setter touches
        // its uri, whatever its saved flag.
        CacheItem item = items.get(fromUri);
        return item != null && item.saved;
    }

    /**
     * the stored item, so changes to it stay in the map; CacheItem.getDefault() when absent.
     */
    public CacheItem getCacheItem(final String fromUri) {
        CacheItem item = items.get(fromUri);
        // the default is not put in the map, so changes made to it are not kept; use the setters
        // for an absent uri.
        return item != null ? item : CacheItem.getDefault();
    }

    public CacheItem.State getState(final String fromUri) {
        return getCacheItem(fromUri).state;
    }

    /**
     * the item's file in the cache folder; "" when the item has no file name.
     */
    public String getFilePath(final String fromUri) {
        String filename = getCacheItem(fromUri).filename;
        // example: a stored name "a.mp3" gives the cache folder followed by "/a.mp3".
        return filename.length() > 0 ? getFilePath() + "/" + filename : "";
    }

    /**
     * a path in the cache folder named after the uri's last segment that neither an existing file
     * nor another item uses: "a.mp3", else "a-1.mp3", "a-2.mp3" and so on.
     */
    public String getAutoFileName(final String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getFilePath(), name);
        // the uri's own item may keep its current name; only other items block it, compared by
        // file name alone since items store no folder.
        for (int n = 1; file.exists() || isUsedByOther(fromUri, file.getName()); n++) {
            file = new File(getFilePath(), base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isUsedByOther(final String fromUri, final String filename) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(fromUri) && filename.equals(entry.getValue().filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * the item, added when absent.
     */
    private CacheItem putItem(final String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.getDefault();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * keeps only the file name part of the path; the folder is always the cache folder.
     */
    public void setFilePath(final String fromUri, final String path) {
        // example: "/any/dir/b.mp3" stores "b.mp3", which getFilePath(fromUri) then gives back
        // inside the cache folder.
        putItem(fromUri).filename = new File(path).getName();
    }

    public void setIsCached(final String fromUri, final boolean cached) {
        putItem(fromUri).saved = cached;
    }

    public void setProgress(final String fromUri, final int progress) {
        putItem(fromUri).progress = progress;
    }

    /**
     * on a change the item's state follows the download (READY, CANCELLED and ERROR give NONE)
     * and itemStatusListener is told.
     */
    public void setItemStatus(final String fromUri, final CacheItem.Status status) {
        CacheItem item = putItem(fromUri);
        // setting the same status again changes nothing and notifies no one: DOWNLOADING twice
        // gives a single onItemStatusChanged call.
        if (item.status != status) {
            item.status = status;
            switch (status) {
                case QUEUED:
                    item.state = CacheItem.State.QUEUED;
                    break;
                case DOWNLOADING:
                    item.state = CacheItem.State.DOWNLOADING;
                    break;
                case DOWNLOADED:
                    item.state = CacheItem.State.DOWNLOADED;
                    break;
                default:
                    item.state = CacheItem.State.NONE;
                    break;
            }
            if (itemStatusListener != null) {
                itemStatusListener.onItemStatusChanged(fromUri, status);
            }
        }
    }

    /**
     * adds the other map's items; for a uri in both the other's item wins.
     */
    public void merge(final AudioCacheMap other) {
        // the CacheItem objects themselves are shared, not copied, so a later change through
        // either map shows in both.
        items.putAll(other.items);
    }

    /**
     * writes the map to the app's private file.
     */
    void write(final Context context, final String filename) throws IOException {
        byte[] data;
        try {
            JSONObject json = new JSONObject();
            // a ConcurrentHashMap iterator never throws ConcurrentModificationException; an item
            // changed while this loop runs may be written before or after the change.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject itemJson = new JSONObject();
                itemJson.put("filename", item.filename);
                itemJson.put("saved", item.saved);
                itemJson.put("status", item.status.name());
                itemJson.put("state", item.state.name());
                itemJson.put("progress", item.progress);
                itemJson.put("position", item.position);
                json.put(entry.getKey(), itemJson);
            }
            // everything is serialised before the file is opened, so a JSONException leaves the
            // old file as it was; opening with MODE_PRIVATE replaces the whole content.
            data = json.toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * adds the items of the app's private file; FileNotFoundException when there is none, an
     * IOException for content that is not such a map.
     */
    void read(final Context context, final String filename) throws IOException {
        String text = MetadataLoader.readText(context.openFileInput(filename));
        try {
            JSONObject json = new JSONObject(text);
            // items are added to what the map already holds, and for a uri in both the file's item
            // replaces the held one; items read before a bad entry stay in the map.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String fromUri = keys.next();
                JSONObject itemJson = json.getJSONObject(fromUri);
                CacheItem item = CacheItem.getDefault();
                item.filename = itemJson.getString("filename");
                item.saved = itemJson.getBoolean("saved");
                // valueOf throws IllegalArgumentException for a name that is not a constant; it is
                // caught below with the JSON errors.
                item.status = CacheItem.Status.valueOf(itemJson.getString("status"));
                item.state = CacheItem.State.valueOf(itemJson.getString("state"));
                item.progress = itemJson.getInt("progress");
                item.position = itemJson.getInt("position");
                items.put(fromUri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
