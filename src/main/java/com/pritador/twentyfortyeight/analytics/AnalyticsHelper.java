package com.pritador.twentyfortyeight.analytics;

import android.app.Application;

import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.util.StorageUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Process-wide wrapper around one shared Tracker. Obtain it only through getInstance.
 */
public final class AnalyticsHelper {

    private static AnalyticsHelper instance;
    private final Tracker tracker;

    /**
     * The custom dimensions are seeded only when the tracker holds no value yet, and never force a
     * new session here.
     */
    private AnalyticsHelper(Application context) {
        final GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

        analytics.enableAutoActivityReports(context);
        analytics.getLogger().setLogLevel(2);
        analytics.setDryRun(false);

        // Create the shared tracker for the app.
        tracker = analytics.newTracker(R.xml.app_tracker);
        tracker.enableAutoActivityTracking(true);

        // Set the custom dimension for whether the user picked the light or dark theme. 
        // This custom dimension is set only once per session.
        if (tracker.get("&cd1") == null) {
            setDarkTheme(StorageUtils.isDarkThemeSelected(context), false);
        }

        // Set the custom dimension for whether the user upgraded to the paid version.
        // This custom dimension is set only once per session.
        if (tracker.get("&cd2") == null) {
            setPaidVersion(StorageUtils.isUserMadePurchase(context), false);
        }
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. Later calls ignore the
     * argument and return the existing instance.
     */
    public static synchronized AnalyticsHelper getInstance(Application application) {
        if (instance == null) {
            instance = new AnalyticsHelper(application);
        }
        return instance;
    }

    /**
     * Public setters force a new session whenever the value actually changes.
     */
    public void setDarkTheme(boolean isDarkTheme) {
        setDarkTheme(isDarkTheme, true);
    }

    private void setDarkTheme(boolean isDarkTheme, boolean forceNewSession) {
        final String cd = isDarkTheme ? "Dark" : "Light";
        setCustomDimension("&cd1", cd, forceNewSession);
    }

    public void setPaidVersion(boolean isPaidVersion) {
        setPaidVersion(isPaidVersion, true);
    }

    private void setPaidVersion(boolean isPaidVersion, boolean forceNewSession) {
        final String cd = isPaidVersion ? "Paid" : "Free";
        setCustomDimension("&cd2", cd, forceNewSession);
    }

    /**
     * An unchanged value is a no-op, so no session is forced. Otherwise "&sc" is set to "start"
     * before the dimension, so the new value begins a fresh session.
     */
    private void setCustomDimension(String cdName, String value, boolean forceNewSession) {
        // Only update the custom dimension value if it has changed.
        if (!value.equals(tracker.get(cdName))) {
            if (forceNewSession) {
                logDebug("Forcing new session before setting new custom dimension value.");
                tracker.set("&sc", "start");
            }
            logDebug("Setting custom dimension: <" + cdName + ", " + value + ">");
            tracker.set(cdName, value);
        }
    }

    /** Sends an event hit without a label or value. */
    public void logEvent(Category category, Action action) {
        logEvent(category, action, null, null);
    }

    /** Sends an event hit with an optional label. */
    public void logEvent(Category category, Action action, String label) {
        logEvent(category, action, label, null);
    }

    /** Sends an event hit with an optional label and an optional non-negative value. */
    public void logEvent(Category category, Action action, String label, Long value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category.toString())
                .setAction(action.toString());
        if (label != null) {
            builder.setLabel(label);
        }
        // Negative values are dropped, but the event is still sent without a value.
        if (value != null && value >= 0) {
            builder.setValue(value);
        }
        tracker.send(builder.build());
    }

    /**
     * delta is sent unchecked, in whatever unit the caller measured.
     */
    public void logScreenshotTiming(long delta) {
        tracker.send(new HitBuilders.TimingBuilder()
                .setCategory("Bitmaps")
                .setVariable("Create screenshot")
                .setValue(delta)
                .build());
    }

    // Debug logging is a no-op in this build.
    private static void logDebug(String message) {
    }
}
