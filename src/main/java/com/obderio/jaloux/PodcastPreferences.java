/*
 * Reads the user's chosen player type from the app's default shared preferences.
 */
package com.obderio.jaloux;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * the player type stored by name in the default shared preferences; STREAM when none is stored.
     */
    public static PlayerType getPlayerType(final Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored string that names no PlayerType
        // constant, so stored values must match constant names exactly, case included.
        return PlayerType.valueOf(name);
    }
}
