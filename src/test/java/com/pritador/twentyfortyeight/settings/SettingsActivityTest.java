/*
 * Exercises SettingsActivity under Robolectric by tapping real preference rows and dialog buttons.
 * Results are read back from theme attributes, started intents, preference titles and the
 * achievement and sign-in state recorded by Games. A billing service is bound through Start before
 * each test. open builds Settings, and click finds a preference by key in the fragment tagged
 * tag_settings_fragment and taps its list row. The main looper is idled after each step, so
 * recreations and callbacks complete before the asserts. MainActivity is paused and stopped before
 * Settings opens and restarted afterwards, as when Settings sits on top of it.
 */
package com.pritador.twentyfortyeight.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.google.android.gms.games.Games;
import com.pritador.twentyfortyeight.GameActivity;
import com.pritador.twentyfortyeight.MainActivity;
import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.Start;
import com.pritador.twentyfortyeight.dialog.HowToPlayActivity;
import com.pritador.twentyfortyeight.game.Rules;
import com.pritador.twentyfortyeight.game.Tile;
import com.pritador.twentyfortyeight.util.StorageUtils;
import com.pritador.twentyfortyeight.util.ThemeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

/** Job 8: the settings screen as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** colorButtonPrimary of the light and the dark theme. */
    private static final int LIGHT_PRIMARY = 0xFF1565C0;
    /**
     * primary() reads colorButtonPrimary and compares it with these constants to tell which theme
     * is in force.
     */
    private static final int DARK_PRIMARY = 0xFF1E88E5;

    /**
     * Robolectric's application, used to save game state and to resolve strings and colours.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindBilling() {
        // Runs before every test, so each test starts with its own freshly bound billing service
        // instance.
        Start.bindBillingService(new StandInBillingService());
    }

    /**
     * Choosing Dark recreates Settings dark; back on the main screen, theme and tiles follow, and
     * a game screen and a how-to-play screen opened then are dark too.
     */
    @Test
    public void darkThemeReachesSettingsAndMainScreen() {
        // A saved 2048 game with one tile gives the main screen's 2048 card a board to draw, which
        // firstCellColor then samples.
        Tile[][] grid = new Tile[4][4];
        grid[0][0] = new Tile(0, 0, 2);
        StorageUtils.saveGame(app, "2048", 4, 4, grid, 1, 0, false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity lightMain = main.get();
        assertEquals(LIGHT_PRIMARY, primary(lightMain));
        assertEquals(app.getColor(R.color.lightGray), firstCellColor(lightMain));

        // Pausing and stopping main mirrors Settings being opened over it; restart().resume()
        // later brings main back after the theme change.
        main.pause().stop();
        ActivityController<SettingsActivity> settings = open();
        SettingsActivity lightSettings = settings.get();
        click(lightSettings, R.string.theme_key);
        // Item 1 of the theme list dialog is the Dark choice, as the summary assertion below
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        // A different instance shows that picking the theme recreated Settings rather than
        // restyling the existing one.
        assertNotSame(lightSettings, settings.get());
        assertEquals(DARK_PRIMARY, primary(settings.get()));
        assertEquals("Dark", pref(settings.get(), R.string.theme_key).getSummary());

        settings.get().finish();
        main.restart().resume();
        // idleFor moves the clock 500 ms forward, so tasks that main posts with a delay on resume
        // also run; plain idle would only run tasks that are due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotSame(lightMain, main.get());
        assertEquals(DARK_PRIMARY, primary(main.get()));
        assertEquals(app.getColor(R.color.mediumDarkGray), firstCellColor(main.get()));

        // The Rules object under extra_game_rules tells each screen which game it is for; both
        // screens are built after the change and check the theme that new activities start with.
        Intent rules = new Intent().putExtra("extra_game_rules", Rules.fromName("243"));
        // The dark window background is compared with the appcompat dark material background
        // colour.
        int dark = app.getColor(android.support.v7.appcompat.R.color.background_material_dark);
        assertEquals(dark, windowBackground(Robolectric.buildActivity(
                GameActivity.Game243Activity.class, rules).setup().get()));
        assertEquals(dark, windowBackground(Robolectric.buildActivity(
                HowToPlayActivity.HowToPlay243Activity.class, rules).setup().get()));
    }

    /**
     * About, Contact us, Share app, Rate, sign out (the main screen comes back signed out) and in
     * through the Play Games sign-in screen, and Play Games settings.
     */
    @Test
    public void entriesStartTheirScreens() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        main.pause().stop();
        SettingsActivity activity = open().get();

        click(activity, R.string.about_key);
        // getLatestDialog returns the About dialog that the click just showed; its positive button
        // starts the mail intent checked next.
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("v2.2", ((TextView) about.findViewById(R.id.version_text)).getText().toString());
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // getNextStartedActivity removes intents in the order they were started, so each check
        // consumes only its own intent.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals(app.getString(R.string.developer_email_address), mail.getData().getSchemeSpecificPart());

        click(activity, R.string.share_key);
        // Share starts a chooser, and the send intent it wraps is carried in EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.app_share_flavor_text), share.getStringExtra(Intent.EXTRA_TEXT));
        click(activity, R.string.rate_key);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getString(R.string.website_uri), rate.getDataString());
        // After both share and rate, Games must have recorded the share-and-rate achievement.
        assertTrue(Games.getUnlockedAchievements().contains(
                app.getString(R.string.achievement_share_and_rate_unlocked)));

        Preference signIn = pref(activity, R.string.sign_in_key);
        Preference playGames = pref(activity, R.string.play_games_key);
        // The test starts signed in, so the entry offers sign out; clicking it flips the title and
        // disables the Play Games entry.
        assertEquals(app.getString(R.string.settings_sign_out_title), signIn.getTitle());
        click(activity, R.string.sign_in_key);
        assertEquals(app.getString(R.string.settings_sign_in_title), signIn.getTitle());
        assertFalse(playGames.isEnabled());
        click(activity, R.string.play_games_key);
        // The disabled Play Games entry starts nothing, so no next intent is queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
        main.restart().resume();
        idle();
        // Main, resumed after the sign-out, reports itself signed out and shows its sign-in
        // button.
        assertFalse(main.get().isSignedIn());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.sign_in_button).getVisibility());

        click(activity, R.string.sign_in_key);
        // The host's part: the player picks an account on the Play Games sign-in screen.
        Games.acceptSignIn();
        // Hands RESULT_OK back under the request code of the last IntentSender request, the way
        // the sign-in screen returns, so Settings can finish connecting.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, null);
        idle();
        assertEquals(app.getString(R.string.settings_sign_out_title), signIn.getTitle());
        click(activity, R.string.play_games_key);
        // Once signed in again, Play Games launches the games SHOW_SETTINGS action for a result.
        assertEquals("com.google.android.gms.games.SHOW_SETTINGS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    private ActivityController<SettingsActivity> open() {
        // Built with its own component intent and the extra_override_pending_transition flag; the
        // idle after setup lets the preference fragment and its list settle.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class)
                        .putExtra("extra_override_pending_transition", true)).setup();
        idle();
        return settings;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int primary(Activity activity) {
        // Resolves the attribute in the given activity's theme, so callers must pass the current
        // instance, because recreation replaces it.
        return ThemeUtils.getThemeAttributeValue(activity.getTheme(), R.attr.colorButtonPrimary);
    }

    private static int windowBackground(Activity activity) {
        return ThemeUtils.getThemeAttributeValue(activity.getTheme(), android.R.attr.windowBackground);
    }

    private static Preference pref(Activity activity, int keyRes) {
        // Settings hosts a framework PreferenceFragment tagged tag_settings_fragment, and
        // preferences are looked up by the string of their key resource.
        return ((PreferenceFragment) activity.getFragmentManager()
                .findFragmentByTag("tag_settings_fragment")).findPreference(activity.getString(keyRes));
    }

    /** Taps the preference's row in the settings list. */
    private static void click(Activity activity, int keyRes) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Matched by identity, because the list items are the Preference objects themselves;
            // performItemClick with a null view runs the same handler a tap would.
            if (list.getItemAtPosition(i) == pref(activity, keyRes)) {
                list.performItemClick(null, i, 0);
            }
        }
        // Lets any dialog, recreation or started activity that the click caused come about before
        // the caller checks.
        idle();
    }

    /** The colour the 2048 card's board paints its top-left cell with. */
    private static int firstCellColor(Activity main) {
        ArrayList<View> captions = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains "2048", and the first match is
        // taken as the 2048 card caption; its grandparent holds the board view_group.
        main.getWindow().getDecorView().findViewsWithText(captions, "2048", View.FIND_VIEWS_WITH_TEXT);
        View board = ((View) captions.get(0).getParent().getParent()).findViewById(R.id.view_group);
        int[] first = new int[1];
        // This Canvas drops all drawing and keeps only the paint colour of the first drawRoundRect
        // call, which is taken as the top-left cell; if no round rect is drawn, the result stays
        // 0.
        board.draw(new Canvas() {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                if (first[0] == 0) {
                    first[0] = paint.getColor();
                }
            }
        });
        return first[0];
    }
}
