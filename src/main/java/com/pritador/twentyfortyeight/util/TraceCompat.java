/*
 * Wraps android.os.Trace sections, but the constant enabled flag turns every call into a no-op.
 */
package com.pritador.twentyfortyeight.util;

import android.annotation.TargetApi;
import android.os.Trace;

@TargetApi(18)
public final class TraceCompat {
    // Tracing is switched off
    private static final boolean enabled = false;

    /**
     * Labels the section as the class's simple name, a "#", then the section name.
     */
    public static void beginSection(Class<?> clazz, String sectionName) {
        if (enabled) {
            Trace.beginSection(clazz.getSimpleName() + "#" + sectionName);
        }
    }

    public static void beginSection(String sectionName) {
        if (enabled) {
            Trace.beginSection(sectionName);
        }
    }

    /**
     * When tracing is enabled, each call must match an earlier beginSection on the same thread.
     */
    public static void endSection() {
        if (enabled) {
            Trace.endSection();
        }
    }
}
