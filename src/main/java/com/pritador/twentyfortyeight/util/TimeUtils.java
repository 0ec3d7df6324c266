/*
 * Turns a millisecond duration into clock text, for example 3,725,000 ms into "1:02:05" and 65,000
 * ms into "1:05".
 */
package com.pritador.twentyfortyeight.util;

import java.util.concurrent.TimeUnit;

public final class TimeUtils {
    public static String formatDuration(long duration) {
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) % 60;
        // Hours appear only when nonzero. Minutes are zero-padded only after an hour part, so
        // 65,000 ms gives 0 h, 1 min, 5 s and then "1:05".
        String hoursText = hours > 0 ? hours + ":" : "";
        String minutesText = hours > 0 ? TimeUtils.padTwoDigits(minutes) + ":" : minutes + ":";
        String secondsText = TimeUtils.padTwoDigits(seconds);
        return hoursText + minutesText + secondsText;
    }

    /**
     * Inputs here are remainders modulo 60, so the values fall between 0 and 59.
     */
    private static String padTwoDigits(long value) {
        if (value == 0) {
            return "00";
        } else if (value < 10) {
            return "0" + value;
        } else {
            return "" + value;
        }
    }
}
