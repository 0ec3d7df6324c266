/* Stand-in for Google Play services' sign-in client, used by Play Games: not the real library. */
package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' PendingResult: the answer to a call, delivered later to a
 * callback on the main thread (not the real library).
 */
public abstract class PendingResult<R extends Result> {
    /**
     * Only the callback form exists here, while the library's PendingResult also offers await and
     * cancel.
     */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
