/*
 * Builds the settings preference screen and routes taps on its rows. It must be attached to a host
 * activity that both extends PlayGamesActivity and implements Listener. onCreate inflates
 * R.xml.preferences, caches six preferences by key, registers a click listener on five of them and
 * a change listener on the theme one. onPreferenceClick tells rows apart by reference: it handles
 * about, share and rate itself and hands sign-in and Play Games taps to the host. The host in turn
 * calls showSignedInState or showSignedOutState to reflect the result. A theme change recreates
 * the activity so the new theme is applied.
 */
package com.pritador.twentyfortyeight.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.pritador.twentyfortyeight.PlayGamesActivity;
import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.analytics.Action;
import com.pritador.twentyfortyeight.analytics.AnalyticsHelper;
import com.pritador.twentyfortyeight.analytics.Category;
import com.pritador.twentyfortyeight.dialog.AboutDialogFragment;
import com.pritador.twentyfortyeight.util.AchievementUtils;
import com.pritador.twentyfortyeight.util.ShareUtils;
import com.pritador.twentyfortyeight.util.StorageUtils;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    ///////////////////////////////////////////////////////////////////////////
    // Top-level Instance Interfaces.
    ///////////////////////////////////////////////////////////////////////////

    interface Listener {
        /**
         * Called when the sign-in row is tapped; the host decides whether this signs in or out.
         */
        void onSignInToggled();

        /**
         * Called when the Play Games row is tapped; the fragment logs the event after the host
         * returns.
         */
        void onPlayGamesSettingsClicked();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Instance Variables.
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The {@link AnalyticsHelper} instance used to
     * help log Google Analytics.
     */
    private AnalyticsHelper analyticsHelper;

    /**
     * The array of string selectable game theme titles.
     */
    private String[] themeEntries;
    /**
     * The index of the currently selected game theme.
     */
    private int themeIndex;

    /**
     * Set in onAttach from the host activity.
     */
    private Listener listener;

    /**
     * Cached in onCreate and compared by reference in onPreferenceClick to tell which row was
     * tapped.
     */
    private Preference aboutPreference;
    private Preference signInPreference;
    private Preference shareAppPreference;
    private Preference rateAppPreference;
    private Preference themePreference;
    private Preference playGamesPreference;

    ///////////////////////////////////////////////////////////////////////////
    // Instance methods.
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both checks fail while attaching, so the later PlayGamesActivity cast and the listener
        // calls cannot hit the wrong type.
        if (! (activity instanceof PlayGamesActivity))
            throw new ClassCastException(activity.toString()
                    + " must extend the PlayGamesActivity class");
        if (! (activity instanceof Listener))
            throw new ClassCastException(activity.toString()
                    + " must implement the SettingsFragment.Listener interface");
        listener = (Listener) activity;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        analyticsHelper = AnalyticsHelper.getInstance(getActivity().getApplication());
        themeEntries = getResources().getStringArray(R.array.theme_entries);

        // Each key must name a preference in R.xml.preferences, because the listener setup below
        // uses these results without a null check.
        aboutPreference = findPreference(getString(R.string.about_key));
        rateAppPreference = findPreference(getString(R.string.rate_key));
        signInPreference = findPreference(getString(R.string.sign_in_key));
        playGamesPreference = findPreference(getString(R.string.play_games_key));
        shareAppPreference = findPreference(getString(R.string.share_key));
        themePreference = findPreference(getString(R.string.theme_key));

        aboutPreference.setOnPreferenceClickListener(this);
        rateAppPreference.setOnPreferenceClickListener(this);
        signInPreference.setOnPreferenceClickListener(this);
        playGamesPreference.setOnPreferenceClickListener(this);
        shareAppPreference.setOnPreferenceClickListener(this);

        themePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value arrives as a string and is parsed as an integer index. Index 1
                // means dark and any other index means light. For example, with a stored 0 and a
                // picked "1", the indices differ, so the dark theme is reported to analytics and
                // the activity is recreated. Picking the current entry does neither. Returning
                // true lets the preference keep the new value; themeIndex itself is refreshed by
                // the recreated fragment's onCreate.
                int newIndex = Integer.parseInt((String) newValue);
                if (themeIndex != newIndex) {
                    final boolean isDarkTheme = newIndex == 1;
                    analyticsHelper.setDarkTheme(isDarkTheme);
                    getActivity().recreate();
                }
                return true;
            }
        });

        // Update the state on creation.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Seeds the summary from the stored value, or from theme_default when nothing is stored
        // yet. The string must parse as an integer.
        setThemeIndex(Integer.parseInt(
                sharedPref.getString(getString(R.string.theme_key), getString(R.string.theme_default))));
    }

    /**
     * Changes the stored index of the currently selected theme and updates the
     * theme preference's summary. This method does not perform any logging.
     */
    private void setThemeIndex(int index) {
        themeIndex = index;
        // index must be a valid position in themeEntries, or this throws
        // ArrayIndexOutOfBoundsException.
        themePreference.setSummary(themeEntries[index]);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The cast holds because onAttach rejects hosts that are not PlayGamesActivity.
        final PlayGamesActivity activity = (PlayGamesActivity) getActivity();
        if (preference == aboutPreference) {
            new AboutDialogFragment()
                    .show(getFragmentManager(), "tag_about_dialog");
            analyticsHelper.logEvent(Category.GENERAL, Action.OPEN_ABOUT_SCREEN);
        } else if (preference == shareAppPreference) {
            // Set user has shared the app
            StorageUtils.setUserSharedApp(activity);
            // Each flag is stored before the other one is checked, so the achievement unlocks on
            // whichever action comes second and again on later taps. For example, rate first
            // (shared is false, so nothing unlocks), then share (rated is true, so it unlocks).
            if (StorageUtils.isUserRatedApp(activity)) {
                // Unlock achievement
                AchievementUtils.unlockAchievement(activity, activity.getApiClient(),
                        R.string.achievement_share_and_rate_unlocked);
            }
            //show share dialog
            ShareUtils.shareApp(activity);
            analyticsHelper.logEvent(Category.SOCIAL, Action.SHARE_APP_CLICK);
        } else if (preference == rateAppPreference) {
            // Set user has rated the app
            StorageUtils.setUserRatedApp(activity);
            if (StorageUtils.isUserSharedApp(activity)) {
                // Unlock achievement
                AchievementUtils.unlockAchievement(activity, activity.getApiClient(),
                        R.string.achievement_share_and_rate_unlocked);
            }
            ShareUtils.openWebsite(activity);
            analyticsHelper.logEvent(Category.FEEDBACK, Action.RATE_APP_CLICK);
        }  else  if (preference == signInPreference){
            listener.onSignInToggled();
        } else if (preference == playGamesPreference){
            listener.onPlayGamesSettingsClicked();
            analyticsHelper.logEvent(Category.PLAY_GAMES, Action.OPEN_PLAY_GAMES_SETTINGS_SCREEN);
        }
        // Every tap is reported as handled, including rows this method does not match.
        return true;
    }

    /**
     * Relabels the row to offer sign-out, clears its summary and makes the Play Games row usable.
     */
    public void showSignedInState () {
        signInPreference.setTitle(R.string.settings_sign_out_title);
        signInPreference.setSummary("");
        signInPreference.setEnabled(true);
        playGamesPreference.setEnabled(true);
    }

    /**
     * Restores the sign-in title and summary and disables the Play Games row.
     * onPlayGamesSettingsClicked also uses this when the user is not signed in.
     */
    public void showSignedOutState() {
        signInPreference.setTitle(R.string.settings_sign_in_title);
        signInPreference.setSummary(R.string.google_play_summary);
        signInPreference.setEnabled(true);
        playGamesPreference.setEnabled(false);
    }

}
