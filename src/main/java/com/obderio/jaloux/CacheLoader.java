/*
 * declares the callback a cache holder uses to report a download's new status, keyed by its source
 * uri.
 */
package com.obderio.jaloux;

/**
 * what holds a cache map and tells about its items; AudioCacheService is one.
 */
public interface CacheLoader {

    /**
     * told when an item's download status changes.
     */
    interface ItemStatusListener {
        void onItemStatusChanged(String fromUri, CacheItem.Status status);
    }
}
