/*
 * Holds seven fixed board layouts as two-dimensional Integer arrays that mix numbers with null
 * entries. Layouts A, D and E are 4 by 4, B, C and F are 5 by 5, and G has rows of 3, 4, 5, 4 and
 * 3 entries. initialize takes a Context and has an empty body, so calling it changes nothing.
 */
package com.pritador.twentyfortyeight.util;

import android.content.Context;

public final class DeveloperUtils {

    // @formatter:off
    private static final Integer boardLayoutA[][] = {
            { 8, null, 2, null },
            { 2, 4, null, null },
            { 2, 8, 32, null },
            { 8, 128, 2, 64 },
    };

    private static final Integer boardLayoutB[][] = {
            { null, null, null, 1, 1 },
            { null, null, null, 3, 3 },
            { 1, null, null, 1, 3 },
            { null, 1, 1, 3, 9 },
            { 3, 1, 9, 9, 27 },
    };

    private static final Integer boardLayoutC[][] = {
            { null, null, null, 2, 4 },
            { 2, 2, null, null, 4 },
            { null, null, null, null, 16 },
            { null, null, 4, 16, 32 },
            { 2, 4, 8, 4, 8 },
    };

    private static final Integer boardLayoutD[][] = {
            { null, 2, null, null },
            { 8, 8, 2, null },
            { 16, 32, 4, null },
            { 2, 4, 4, 16 },
    };

    private static final Integer boardLayoutE[][] = {
            { 3, 34, 5, null },
            { 21, 13, null, 1 },
            { 1, null, null, null },
            { 1, null, null, null },
    };

    private static final Integer boardLayoutF[][] = {
            { null, null, null, null, null },
            { null, null, null, null, 2 },
            { 1, null, 1, 2, 4 },
            { null, 6, 16, 4, 3 },
            { null, null, 4, 6, 4 },
    };

    /**
     * The rows of this layout differ in length, so any code reading it has to use each row's own
     * length rather than the first row's.
     */
    private static final Integer boardLayoutG[][] = {
            { 1, null, null },
            { null, null, null, null },
            { null, 3, null, 1, 6 },
            { 1, 12, 6, 1 },
            { 192, 384, 96 },
    };
    // @formatter:on

    public static void initialize(Context context) {
    }
}
