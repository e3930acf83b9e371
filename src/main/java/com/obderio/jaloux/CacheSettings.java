/*
 * gates cache use and downloads on external storage being mounted for writing; both checks read
 * the storage state again on every call.
 */
package com.obderio.jaloux;

import android.os.Environment;

/**
 * whether the cache can be used: its folder lives on external storage.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * true while external storage is mounted for writing.
     */
    public static boolean isActive() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * downloads are allowed exactly when the cache is active.
     */
    public static boolean isDownloadAllowed() {
        return isActive();
    }
}
