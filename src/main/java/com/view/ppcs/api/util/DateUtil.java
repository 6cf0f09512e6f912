/*
 * Formats seconds as zero-padded hours:minutes:seconds; hours don't wrap at 24, so 90000 gives
 * "25:00:00".
 */
package com.view.ppcs.api.util;

import java.util.Locale;

public class DateUtil {

    /**
     * 3725 seconds gives "01:02:05".
     */
    public static String secToTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
