/* Stand-in for Google Play services' sign-in client, used by Play Games: not the real library. */
package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Scope: an OAuth scope asked of a GoogleApiClient (not the
 * real library).
 */
public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
