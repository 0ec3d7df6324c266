/*
 * Resolves a theme attribute, following references, and returns the raw data of the resolved
 * value.
 */
package com.pritador.twentyfortyeight.util;

import android.content.res.Resources;
import android.util.TypedValue;

public final class ThemeUtils {
    public static int getThemeAttributeValue(Resources.Theme theme, int attr) {
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }
}
