/* Stand-in for Google Play services' sign-in client, used by Play Games: not the real library. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' ConnectionResult: why a connection failed and, if any, the
 * screen that can resolve it (not the real library).
 */
public final class ConnectionResult {
    private final int statusCode;
    private final PendingIntent resolution;

    public ConnectionResult(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return statusCode != 0 && resolution != null;
    }

    /** Starts the resolution screen; its result comes back to the activity's onActivityResult. */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode,
                    null, 0, 0, 0);
        }
    }

    public int getErrorCode() {
        return statusCode;
    }
}
