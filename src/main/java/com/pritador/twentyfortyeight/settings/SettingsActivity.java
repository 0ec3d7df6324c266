/*
 * Hosts the settings screen and relays Play Games sign-in events to it. It applies the stored
 * light or dark theme, adds one SettingsFragment under a fixed tag, and later finds that fragment
 * by the same tag to show the signed-in or signed-out state. The fragment calls back through
 * SettingsFragment.Listener when its sign-in or Play Games rows are tapped, and the activity uses
 * isSignedIn to decide whether to sign in, sign out or open the Play Games settings. Up navigation
 * finishes the activity, with an optional custom exit animation.
 */
package com.pritador.twentyfortyeight.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.pritador.twentyfortyeight.PlayGamesActivity;
import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.analytics.Action;
import com.pritador.twentyfortyeight.analytics.AnalyticsHelper;
import com.pritador.twentyfortyeight.analytics.Category;
import com.pritador.twentyfortyeight.util.StorageUtils;
import com.google.android.gms.games.Games;

public class SettingsActivity extends PlayGamesActivity implements SettingsFragment.Listener {


    ///////////////////////////////////////////////////////////////////////////
    // Instance Variables.
    ///////////////////////////////////////////////////////////////////////////

    private AnalyticsHelper analyticsHelper;

    ///////////////////////////////////////////////////////////////////////////
    // Instance methods.
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Apply the selected theme to the application and the activity before calling super.
        boolean isDarkTheme = StorageUtils.isDarkThemeSelected(this);
        // Both the application and the activity get a theme chosen from the stored dark-theme
        // flag, and setTheme must run before super.onCreate so the views built during creation use
        // it.
        int appTheme = isDarkTheme ? R.style.AppTheme : R.style.AppTheme_Light;
        int activityTheme = isDarkTheme ? R.style.ActivityTheme : R.style.ActivityTheme_Light;
        getApplication().setTheme(appTheme);
        setTheme(activityTheme);
        super.onCreate(savedInstanceState);

        analyticsHelper = AnalyticsHelper.getInstance(getApplication());
        // On recreation the fragment manager restores the fragment itself, so adding it only on a
        // fresh start keeps exactly one SettingsFragment under android.R.id.content.
        if (savedInstanceState == null) {
            // This tag must match the one used by getSettingsFragment, or every sign-in update is
            // silently dropped.
            getFragmentManager().beginTransaction().add(android.R.id.content,
                    new SettingsFragment(), "tag_settings_fragment").commit();
        }

        // Enable up-navigation.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's up/home button.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is replaced only when the launching intent sets this extra to true;
        // without the extra it defaults to false and the standard transition is kept.
        if (getIntent().getBooleanExtra(
                "extra_override_pending_transition", false)) {
            overridePendingTransition(R.anim.app_out, R.anim.static_page_exit);
        }
    }
    /**
     * Returns the attached {@link SettingsFragment}, or null if there is none.
     */
    private SettingsFragment getSettingsFragment() {
        // Every caller below null-checks the result, so sign-in events that arrive while no
        // fragment is registered under this tag change nothing.
        return (SettingsFragment) getFragmentManager().findFragmentByTag("tag_settings_fragment");
    }
    @Override
    public void onSignInFailed() {
        SettingsFragment settingsFragment = getSettingsFragment();
        if (settingsFragment != null) {
            settingsFragment.showSignedOutState();
        }
    }

    @Override
    public void onSignInSucceeded() {
        SettingsFragment settingsFragment = getSettingsFragment();
        if (settingsFragment != null) {
            settingsFragment.showSignedInState();
        }
    }

    @Override
    public void onSignInToggled() {
        // When signed in, the sign-out is logged and performed and the fragment switches to its
        // signed-out state here. When signed out, only signIn is started, and the fragment is left
        // for onSignInSucceeded or onSignInFailed to update.
        if (isSignedIn()) {
            analyticsHelper.logEvent(Category.PLAY_GAMES, Action.SIGN_OUT);
            signOut();
            SettingsFragment settingsFragment = getSettingsFragment();
            if (settingsFragment != null) {
                settingsFragment.showSignedOutState();
            }
        } else {
            signIn();
        }
    }

    @Override
    public void onPlayGamesSettingsClicked() {
        // Without a sign-in the Play Games settings screen is not opened. Instead the user sees a
        // toast, and the fragment is reset to signed-out, which disables the Play Games preference
        // again.
        if (isSignedIn()) {
            startActivityForResult(Games.getSettingsIntent(getApiClient()),
                    1001);
        } else {
            Toast.makeText(this, R.string.achievements_not_available,
                    Toast.LENGTH_SHORT).show();
            SettingsFragment settingsFragment = getSettingsFragment();
            if (settingsFragment != null) {
                settingsFragment.showSignedOutState();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On devices whose brand is LGE, the menu key is consumed on key down and the options menu
        // opens on key up (see onKeyUp). Other keys and other brands fall through to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_MENU)
                && "LGE".equalsIgnoreCase(Build.BRAND)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_MENU)
                && "LGE".equalsIgnoreCase(Build.BRAND)) {
            openOptionsMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
