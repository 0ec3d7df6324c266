/* Stand-in for Google Play Games services (a sign-in service and a game's server): not the real library. */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play Games services' Achievements, reached as Games.Achievements (not the
 * real library).
 */
public interface Achievements {
    /** An Intent for the Play Games app's achievements screen. */
    Intent getAchievementsIntent(GoogleApiClient apiClient);

    /**
     * The library's Achievements also has increment, reveal and load calls, which this stub lacks.
     */
    void unlock(GoogleApiClient apiClient, String id);
}
