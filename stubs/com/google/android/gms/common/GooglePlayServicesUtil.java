/* Stand-in for Google Play services' sign-in client, used by Play Games: not the real library. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil: the error dialog only (not the real
 * library).
 */
public final class GooglePlayServicesUtil {

    /** A plain dialog naming the error code, with an OK button. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // requestCode is ignored here, while the library's dialog button starts the fix and
        // reports back under that request code.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
