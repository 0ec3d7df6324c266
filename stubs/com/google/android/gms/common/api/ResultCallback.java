/* Stand-in for Google Play services' sign-in client, used by Play Games: not the real library. */
package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' ResultCallback: receives a PendingResult's answer (not the
 * real library).
 */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
