/* Stand-in for Google Analytics, which is not served here: not the real library. */
package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' Logger, which filters the library's own messages by level (not
 * the real library).
 */
public interface Logger {
    /**
     * The library's Logger also has getLogLevel and per-level message methods.
     */
    void setLogLevel(int level);
}
