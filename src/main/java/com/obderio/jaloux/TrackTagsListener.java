/*
 * Implemented by TrackInfoTagsListener, which blanks artist, album and year when it receives null.
 */
package com.obderio.jaloux;

/**
 * told a track's tags once they are read; tags may be null when the track has none.
 */
public interface TrackTagsListener {
    void onTrackTags(TrackTags tags);
}
