/*
 * Turns a millisecond count into a clock-style duration string, always with Locale.US digits.
 */
package com.obderio.jaloux;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * ms as "m:ss", or "h:mm:ss" from one hour on; e.g. 65000 gives "1:05", 3661000 "1:01:01".
     */
    public static String format(final int ms) {
        // Integer division drops the fraction, so 1999 ms shows as "0:01"; minutes stay below 60
        // because whole hours are split off first.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
