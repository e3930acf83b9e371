/*
 * holds one track's mutable cache record: filename and saved say where and whether the file is
 * cached, status follows the download while state is what the screen shows, and position keeps
 * where playback stopped. All fields are public and are changed in place by whoever holds the
 * item.
 */
package com.obderio.jaloux;

/**
 * one entry of an AudioCacheMap: where the track is cached and how far its download and playback
 * have come.
 */
public class CacheItem {
    /**
     * the download as AudioCacheService drives it.
     */
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * what the screen shows for the track: the download states follow Status, the playing states
     * are set by the screen.
     */
    public enum State {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * the name of the file in the cache folder; "" while none is chosen.
     */
    public String filename = "";
    /**
     * true while the file is cached.
     */
    public boolean saved;
    /**
     * a new item starts at READY and NONE, the pair that stands for nothing cached and nothing
     * shown.
     */
    public Status status = Status.READY;
    public State state = State.NONE;
    public int progress;
    /**
     * the remembered play position in ms.
     */
    public int position;

    /**
     * a new item with nothing cached.
     */
    public static CacheItem getDefault() {
        // each call builds a separate instance, so callers can change it without affecting any
        // other item.
        return new CacheItem();
    }
}
