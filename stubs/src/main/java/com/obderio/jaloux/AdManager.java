package com.obderio.jaloux;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * stand-in for the ad service, which can't be had here: it shows and loads nothing, so the
 * screen's calls run.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void onActivityRestart() {
    }
}
