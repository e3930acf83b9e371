/*
 * Reads colours and resources from the theme of a given context and chooses a readable text colour
 * for a background.
 */
package com.obderio.jaloux;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * the colour a theme attribute gives, whether it holds a colour or a colour resource.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With references followed, a plain colour arrives as an int in data. A colour resource
        // that is not a plain colour keeps its resourceId and is read by ContextCompat.getColor
        // below. An unset attribute leaves resourceId 0, which getColor rejects with
        // Resources.NotFoundException.
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }

    /**
     * the resource a theme attribute points to; 0 when the theme doesn't set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Here references are not followed, so a TYPE_REFERENCE value carries the referenced id in
        // data; that is why data is the fallback when resourceId is 0.
        if (context.getTheme().resolveAttribute(attr, value, false)) {
            return value.resourceId != 0 ? value.resourceId : value.data;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int theme) {
        // Wraps the context and leaves the caller's own theme untouched.
        return new ContextThemeWrapper(context, theme);
    }

    public static int getAccentColor(Context context) {
        return resolveColor(context, R.attr.colorAccent);
    }

    /**
     * black on a light colour, white on a dark one.
     */
    public static int getContrastColor(Context context, int color) {
        // A weighted sum of the channels scaled to 0..1. For example, pure red (255,0,0) gives
        // 0.299, so the text is white; yellow (255,255,0) gives 0.886, so it is black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
