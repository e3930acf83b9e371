/*
 * Three public strings, any of which may be null; TrackInfoTagsListener copies them as they are.
 */
package com.obderio.jaloux;

/**
 * the tags of a track that the track info dialog shows.
 */
public class TrackTags {
    public String artist;
    public String album;
    public String year;
}
