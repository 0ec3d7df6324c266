/* Stand-in for Google Play services' sign-in client, used by Play Games: not the real library. */
package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: names an API added to a GoogleApiClient (not the real
 * library).
 */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
