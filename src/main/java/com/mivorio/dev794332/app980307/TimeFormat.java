/*
 * Formats a millisecond duration as a clock string, dropping the sub-second remainder.
 */
package com.mivorio.dev794332.app980307;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on.
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // 3,725,000 ms is 3725 s: 1 hour, 62 % 60 = 2 minutes, 5 seconds, so "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
