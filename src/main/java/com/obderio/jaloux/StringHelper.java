/*
 * Gives the string resources used as titles, so that an unset id yields an empty title rather than
 * an exception.
 */
package com.obderio.jaloux;

import android.content.Context;

public final class StringHelper {
    private StringHelper() {
    }

    public static int getDefaultTitleResId(Context context) {
        // Always the app name; the context is not read.
        return R.string.app_name;
    }

    /**
     * the string of resId; "" for an id that is not set (0 or -1).
     */
    public static String getTitle(Context context, int resId) {
        return resId > 0 ? context.getString(resId) : "";
    }
}
