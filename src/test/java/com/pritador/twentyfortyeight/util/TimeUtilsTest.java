/*
 * Checks that formatDuration turns milliseconds into a clock string: seconds are always two
 * digits, minutes are padded only once hours appear, and the hour field shows only from one hour
 * up.
 */
package com.pritador.twentyfortyeight.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** TimeUtils.formatDuration: m:ss below an hour, h:mm:ss from an hour up. */
public class TimeUtilsTest {

    @Test
    public void formatsMinutesThenHours() {
        assertEquals("0:00", TimeUtils.formatDuration(0));
        // 59 999 ms gives 0:59, not 1:00, so leftover milliseconds are cut off rather than
        // rounded.
        assertEquals("0:59", TimeUtils.formatDuration(59_999));
        assertEquals("1:05", TimeUtils.formatDuration(65_000));
        assertEquals("10:00", TimeUtils.formatDuration(600_000));
        assertEquals("59:59", TimeUtils.formatDuration(3_599_999));
        assertEquals("1:00:00", TimeUtils.formatDuration(3_600_000));
        assertEquals("1:02:05", TimeUtils.formatDuration(3_725_000));
        assertEquals("12:10:09", TimeUtils.formatDuration(43_809_000));
    }
}
