package com.kakao.adfit.util;

import java.util.Locale;

public final class TimeFormatUtil {

    private TimeFormatUtil() {
    }

    /**
     * Formats milliseconds as minutes and whole seconds, so 18000 gives "0:18" and 65000 gives
     * "1:05". A negative time counts as 0.
     */
    public static class TimeFormatter {

        public String format(int millis) {
            // Integer division drops the leftover milliseconds, so 65999 shows as "1:05".
            int seconds = Math.max(0, millis) / 1000;
            // Locale.US keeps ASCII digits whatever the device's locale.
            return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        }
    }
}
