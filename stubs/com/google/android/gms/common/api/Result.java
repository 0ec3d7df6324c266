/* Stand-in for Google Play services' sign-in client, used by Play Games: not the real library. */
package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Result: what a PendingResult delivers (not the real library).
 */
public interface Result {
    Status getStatus();
}
