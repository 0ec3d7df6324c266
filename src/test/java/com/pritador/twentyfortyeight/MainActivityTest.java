package com.pritador.twentyfortyeight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.google.android.gms.games.Games;
import com.pritador.twentyfortyeight.billing.Constants;
import com.pritador.twentyfortyeight.dialog.NewGameDialogFragment;
import com.pritador.twentyfortyeight.dialog.SignInDialogFragment;
import com.pritador.twentyfortyeight.game.Rules;
import com.pritador.twentyfortyeight.game.Tile;
import com.pritador.twentyfortyeight.pager.CirclePageIndicator;
import com.pritador.twentyfortyeight.pager.DynamicFragmentPagerAdapter;
import com.pritador.twentyfortyeight.settings.SettingsActivity;
import com.pritador.twentyfortyeight.util.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The main screen's jobs through the real MainActivity and its pages, with the billing stand-in
 * bound as the store's service and the Play Games stand-in signing in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInBillingService billing = new StandInBillingService();
    private ActivityController<MainActivity> controller;

    @Before
    public void bindBillingStandIn() {
        Start.bindBillingService(billing);
    }

    /** The host's part for a test that signs out: the player signs in again on the next start. */
    @After
    public void acceptSignIn() {
        Games.acceptSignIn();
    }

    @Test
    public void mainScreenShowsPagesOfGameCardsAndTheIndicatorFollows() {
        MainActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            idle();
            View page = shownPage(activity).getView();
            TextView caption = page.findViewById(R.id.caption);
            captions.add(caption == null ? "coming soon" : caption.getText().toString());
        }
        List<String> expected = new ArrayList<>(Rules.getGameNames());
        expected.add("coming soon");
        assertEquals(expected, captions);
        assertTrue(shownPage(activity) instanceof DynamicFragmentPagerAdapter.ComingSoonFragment);

        pager.setCurrentItem(2, false);
        CirclePageIndicator indicator = activity.findViewById(R.id.pager_indicator);
        Canvas canvas = new Canvas();
        indicator.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // One outlined circle a page, then the filled one over the current page's.
        assertEquals(9, drawn.getCirclePaintHistoryCount());
        assertEquals(drawn.getDrawnCircle(2).centerX, drawn.getDrawnCircle(8).centerX, 0.01f);
    }

    @Test
    public void newGameStartsAFreeGameAndAsksFirstWhenOneIsInProgress() {
        StorageUtils.saveGame(app, "243", 8, 8, new Tile[3][3], 3, 1000, false);
        MainActivity activity = launch();
        card(activity, "2048").getView().findViewById(R.id.new_game).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.Game2048Activity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("extra_force_new_game", false));

        card(activity, "243").getView().findViewById(R.id.new_game).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("tag_new_game");
        assertTrue(ask instanceof NewGameDialogFragment);
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.Game243Activity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("extra_force_new_game", false));
    }

    @Test
    public void overflowMenuOpensSettingsSendsFeedbackAndAsksForSignIn() throws Exception {
        MainActivity activity = launch();
        activity.signOut();
        activity.findViewById(R.id.overflow_button).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());

        menu.performIdentifierAction(R.id.menu_item_leaderboards, 0);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tag_sign_in_dialog")
                instanceof SignInDialogFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());

        menu.performIdentifierAction(R.id.menu_item_settings, 0);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        GameScreenTest.forgetFileProviderRoots();
        menu.performIdentifierAction(R.id.menu_item_send_feedback, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version code: 22"));
        // The mail app may read the attached screenshot.
        Uri shot = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(shot, mail.getClipData().getItemAt(0).getUri());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void signInThroughTheDialogHidesTheButtonAndOpensPlayGamesScreens() {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        View signInButton = activity.findViewById(R.id.sign_in_button);
        assertEquals(View.VISIBLE, signInButton.getVisibility());
        controller.start().postCreate(null).resume().visible();
        idle();
        assertTrue(activity.isSignedIn());
        assertEquals(View.GONE, signInButton.getVisibility());

        activity.signOut();
        activity.findViewById(R.id.overflow_button).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        menu.performIdentifierAction(R.id.menu_item_achievements, 0);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        DialogFragment signIn = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("tag_sign_in_dialog");
        signIn.getDialog().findViewById(R.id.sign_in_button).performClick();
        idle();
        assertFalse(activity.isSignedIn());
        // The host's part: the player picks an account on the Play Games sign-in screen.
        Games.acceptSignIn();
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, null);
        idle();
        assertTrue(activity.isSignedIn());
        assertEquals(View.GONE, signInButton.getVisibility());

        menu.performIdentifierAction(R.id.menu_item_achievements, 0);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS",
                shadowOf(activity).getNextStartedActivity().getAction());
        menu.performIdentifierAction(R.id.menu_item_leaderboards, 0);
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void paidGameShowsItsPriceStaysLockedUntilOwnedAndARefusedPurchaseFails() {
        billing.addProduct(Constants.skuHex, "$0.99");
        MainActivity activity = launch();
        View hex = card(activity, "Hex").getView();
        TextView buy = hex.findViewById(R.id.buy_game);
        idleUntil(() -> buy.getText().toString().endsWith("$0.99"));
        assertEquals("Buy this game\n$0.99", buy.getText().toString());
        assertEquals(View.GONE, hex.findViewById(R.id.new_game).getVisibility());

        buy.performClick();
        assertEquals(activity.getString(R.string.catastrophic_error_strings),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, hex.findViewById(R.id.new_game).getVisibility());

        billing.addOwnedPurchase(Constants.skuHex);
        controller.pause().resume();
        idleUntil(() -> hex.findViewById(R.id.new_game).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, buy.getVisibility());
    }

    @Test
    public void pricesFallBackWhenMissingOrEmptyAndAllGamesUnlocksEveryPaidGame() {
        billing.addProduct(Constants.skuBlitz, "");
        billing.addProduct(Constants.skuFibonacci, "2,00 €");
        MainActivity activity = launch();
        Rules fibonacci = Rules.fromName("Fibonacci");
        idleUntil(() -> activity.getGamePrice(fibonacci).equals("2,00 €"));
        String unavailable = activity.getString(R.string.inapp_price_unavailable);
        assertEquals(unavailable, activity.getGamePrice(Rules.fromName("Blitz")));
        assertEquals(unavailable, activity.getGamePrice(Rules.fromName("Hex")));
        assertEquals(unavailable, activity.getGamePrice(Rules.fromName("2048")));
        assertEquals(activity.getString(R.string.all_games_inapp_product_price),
                activity.getAllGamesPrice());
        for (String name : Rules.getGameNames()) {
            Rules rules = Rules.fromName(name);
            assertEquals(name, !rules.usesCustomMerge(), activity.isGameBought(rules));
        }

        billing.addOwnedPurchase(Constants.skuPremium);
        controller.pause().resume();
        idleUntil(() -> activity.isGameBought(fibonacci));
        for (String name : Arrays.asList("Hex", "Blitz", "144")) {
            assertTrue(name, activity.isGameBought(Rules.fromName(name)));
        }
    }

    @Test
    public void whatsNewShowsOnceWhenUpgradingFromARecordedVersion1To21() {
        StorageUtils.setLastInstalledVersionCode(app, 21);
        assertTrue(whatsNewShown(launch()));
        controller.pause().stop().destroy();
        assertFalse(whatsNewShown(launch()));
        controller.pause().stop().destroy();

        StorageUtils.setLastInstalledVersionCode(app, 0);
        assertFalse(whatsNewShown(launch()));
        assertEquals(22, StorageUtils.getLastInstalledVersionCode(app));
    }

    private boolean whatsNewShown(MainActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("tag_whats_new_dialog");
        return dialog != null && dialog.getDialog().isShowing();
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** The page the pager shows: the one its adapter made the primary item. */
    private static Fragment shownPage(MainActivity activity) {
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page.getUserVisibleHint()) {
                return page;
            }
        }
        throw new AssertionError("no page shown");
    }

    /** Turns the pager to the game's page (one card a page) and returns the game's card. */
    private static MainPageFragment card(MainActivity activity, String name) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(Rules.getGameNames().indexOf(name), false);
        idle();
        for (Fragment f : shownPage(activity).getChildFragmentManager().getFragments()) {
            if (f instanceof MainPageFragment && ((MainPageFragment) f).getRules().getName().equals(name)) {
                return (MainPageFragment) f;
            }
        }
        throw new AssertionError("no card for " + name);
    }

    /** Lets the main looper run until the billing thread's answer has arrived. */
    private static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
