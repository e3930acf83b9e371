/*
 * lists the two ways a remote track is played; renaming a constant changes its stored name.
 */
package com.obderio.jaloux;

/**
 * how a remote track is played: streamed from its uri, or downloaded into the cache first. Stored
 * by name in the default shared preferences.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
