/*
 * A plain holder of stream figures that is filled in directly through its fields; the counts are
 * public, while songTitle is package-visible and read through getSongTitle.
 */
package com.obderio.jaloux;

/**
 * what a SHOUTCAST v1 server tells of its stream on its status page /7.html. A status other
 * than 0 means the stream is online.
 */
public class StreamMetadata {
    /**
     * Every int starts at 0 and there is no title, so empty() reads as an offline stream whose
     * title is "".
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * in kbit/s.
     */
    public int bitrate;
    /**
     * what the server plays now; may hold commas.
     */
    String songTitle;

    /**
     * never null: "" when the server gave none.
     */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }

    /**
     * one shared instance for "no metadata"; the screen compares against it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
