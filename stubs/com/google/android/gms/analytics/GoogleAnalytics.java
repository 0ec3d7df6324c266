/* Stand-in for Google Analytics, which is not served here: not the real library. */
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Stand-in for Google Analytics' GoogleAnalytics entry point (not the real library). Nothing is
 * sent anywhere: trackers write their hits to the log.
 */
public final class GoogleAnalytics {
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        // Each call gives a new object here, while the library's getInstance hands back one shared
        // instance.
        return new GoogleAnalytics(context);
    }

    /** The stand-in sends no automatic screen views, so this does nothing. */
    public void enableAutoActivityReports(Application application) {
    }

    /** The stand-in has no messages of its own to filter, so the level changes nothing. */
    public Logger getLogger() {
        return level -> { };
    }

    /** Hits are never dispatched, dry run or not. */
    public void setDryRun(boolean dryRun) {
    }

    /**
     * A tracker for the tracking id in a tracker configuration XML resource: the text of the
     * element whose name attribute is ga_trackingId.
     */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        XmlResourceParser parser = context.getResources().getXml(configResId);
        try {
            String name = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    name = parser.getAttributeValue(null, "name");
                } else if (event == XmlPullParser.TEXT && "ga_trackingId".equals(name)) {
                    // Only the tracking id is read here, while the library also applies other
                    // settings in the configuration, such as sampling and IP anonymising.
                    trackingId = parser.getText().trim();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.w("GoogleAnalytics", "Cannot read tracker configuration", e);
        } finally {
            parser.close();
        }
        return new Tracker(trackingId);
    }
}
