/*
 * Hosts the game-selection screen: a pager of per-game pages, an overflow popup menu, a sign-in
 * button, and the in-app billing state that decides which paid games each page unlocks. onCreate
 * restores purchase flags, prices and pager layout from saved state, then starts billing setup,
 * whose success triggers an inventory query. The inventory listener fills the bought flags and
 * prices and pushes them to the MainPageFragment instances currently registered through
 * onMainPageResumed and onMainPagePaused. Purchases start in launchPurchaseFlow, and their results
 * come back through onActivityResult to the billing helper and then to purchaseFinishedListener. A
 * theme change detected in onRestart sets pendingRecreate, which suppresses the resume-time
 * inventory query and schedules a recreate from onPostResume.
 */
package com.pritador.twentyfortyeight;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pritador.twentyfortyeight.analytics.Action;
import com.pritador.twentyfortyeight.analytics.AnalyticsHelper;
import com.pritador.twentyfortyeight.analytics.Category;
import com.pritador.twentyfortyeight.billing.Constants;
import com.pritador.twentyfortyeight.billing.IabHelper;
import com.pritador.twentyfortyeight.billing.IabResult;
import com.pritador.twentyfortyeight.billing.Inventory;
import com.pritador.twentyfortyeight.billing.Purchase;
import com.pritador.twentyfortyeight.billing.SkuDetails;
import com.pritador.twentyfortyeight.dialog.NewGameDialogFragment;
import com.pritador.twentyfortyeight.dialog.SignInDialogFragment;
import com.pritador.twentyfortyeight.dialog.WhatsNewDialogFragment;
import com.pritador.twentyfortyeight.game.Rules;
import com.pritador.twentyfortyeight.pager.CirclePageIndicator;
import com.pritador.twentyfortyeight.pager.DynamicFragmentPagerAdapter;
import com.pritador.twentyfortyeight.settings.SettingsActivity;
import com.pritador.twentyfortyeight.util.DeveloperUtils;
import com.pritador.twentyfortyeight.util.ShareUtils;
import com.pritador.twentyfortyeight.util.StorageUtils;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Primary activity for the game.
 */
public class MainActivity extends PlayGamesActivity implements
        View.OnClickListener, PopupMenu.OnDismissListener,
        PopupMenu.OnMenuItemClickListener, MainPageFragment.Callbacks,
        NewGameDialogFragment.Callbacks,
        SignInDialogFragment.Callbacks {

    /**
     * Assigned by ButterKnife.bind in onCreate through the generated binding class, so they are
     * null before that call and must stay non-private for the binding to write them.
     */
    @BindView(R.id.view_pager) ViewPager mViewPager;
    @BindView(R.id.pager_indicator) CirclePageIndicator mIndicator;
    @BindView(R.id.sign_in_button) View mSignInButton;
    @BindView(R.id.overflow_button) View mOverflowButton;

    private static final String TAG = "MainActivity";
    /**
     * Every product code sent in one inventory request; both inventory callbacks read purchases
     * and SKU details back for exactly these five codes.
     */
    private static final List<String> skuList = Arrays.asList(Constants.skuBlitz,
            Constants.skuFibonacci, Constants.sku144, Constants.skuHex, Constants.skuPremium);

    // Request codes.
    private static final int REQUEST_ACHIEVEMENTS = 9311;
    private static final int REQUEST_LEADERBOARDS = 9312;
    private static final int REQUEST_SETTINGS = 19612;
    private static final int REQUEST_PLAY_GAME = 8411;
    private static final int REQUEST_HOW_TO_PLAY = 8412;
    /**
     * Passed to the billing helper when a purchase starts, so the matching result reaches
     * iabHelper.handleActivityResult in onActivityResult.
     */
    private static final int IAB_REQUEST_CODE = 4269;

    // Saved instance state keys.
    private static final String STATE_USER_BOUGHT_ALL_GAMES = "state_user_bought_all_games";
    private static final String STATE_USER_BOUGHT_BLITZ = "state_user_bought_blitz";
    private static final String STATE_USER_BOUGHT_FIBONACCI = "state_user_bought_fibonacci";
    private static final String STATE_USER_BOUGHT_144 = "state_user_bought_144";
    private static final String STATE_USER_BOUGHT_HEX = "state_user_bought_hex";
    private static final String STATE_IAP_ALL_GAMES_PRICE = "state_iap_all_games_price";
    private static final String STATE_IAP_BLITZ_PRICE = "state_iap_blitz_price";
    private static final String STATE_IAP_FIBONACCI_PRICE = "state_iap_fibonacci_price";
    private static final String STATE_IAP_144_PRICE = "state_iap_144_price";
    private static final String STATE_IAP_HEX_PRICE = "state_iap_hex_price";
    private static final String STATE_LAST_CURRENT_PAGE = "state_last_current_page";
    /**
     * Holds the pager's items-per-page count of the configuration being left, so the next instance
     * can compare it with its own and rescale the saved page index in onPostCreate.
     */
    private static final String STATE_OLD_NUM_FRAGMENTS_PER_PAGE = "state_old_num_fragments_per_page";
    private static final String STATE_IS_POPUP_SHOWING = "state_is_popup_showing";

    private AnalyticsHelper analyticsHelper;
    private IabHelper iabHelper;
    /**
     * Fragments currently resumed; they add and remove themselves through the MainPageFragment
     * callbacks, so price and purchase updates reach only live pages.
     */
    private final List<MainPageFragment> pageFragments = new ArrayList<>();
    /**
     * Created with the activity on the main thread and bound to its looper, so the delayed
     * recreate runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Theme in effect when this instance was created; onRestart compares it with the stored
     * preference to detect a change made while the activity was stopped.
     */
    private boolean darkTheme;
    /**
     * Set only by a successful inventory callback; onResume re-queries only after a first query
     * has succeeded.
     */
    private boolean inventoryQueried;
    /**
     * Bundle entitlement; when true every paid game counts as owned in isGameBought and
     * updateFragmentPurchases.
     */
    private boolean boughtAllGames;
    private boolean boughtBlitz;
    private boolean boughtFibonacci;
    private boolean bought144;
    private boolean boughtHex;
    /**
     * Display price strings; they start as placeholder resource strings and are replaced by
     * localized prices from SKU details.
     */
    private String allGamesPrice;
    private String blitzPrice;
    private String fibonacciPrice;
    private String price144;
    private String hexPrice;
    private PopupMenu overflowMenu;
    private boolean popupShowing; // holds the popup menu's showing state when screen is rotated

    /**
     * Items per pager page in the previous configuration, or the current count on a fresh launch.
     */
    private int oldNumFragmentsPerPage;
    /**
     * Read from an integer resource, so it can differ between configurations such as orientation
     * or screen size.
     */
    private int numFragmentsPerPage;
    /**
     * True from a detected theme change in onRestart until onPostResume schedules the recreate.
     */
    private boolean pendingRecreate;

    public MainActivity() {
        super(true);
    }

    // Lifecycle callback methods.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logLifecycle("onCreate()");
        // The theme must be applied before super.onCreate and setContentView so inflated views
        // pick up its attributes.
        darkTheme = StorageUtils.isDarkThemeSelected(this);
        getApplication().setTheme(darkTheme ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
        setTheme(darkTheme ? R.style.AppTheme_Dark_NoActionBar : R.style.AppTheme_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Fills the four view fields and wires both buttons to onClick; it must follow
        // setContentView, since the views are looked up in the inflated layout.
        ButterKnife.bind(this);
        // With false, defaults are written only if they have never been applied, so existing user
        // choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        DeveloperUtils.initialize(this);

        analyticsHelper = AnalyticsHelper.getInstance(getApplication());
        numFragmentsPerPage = getResources().getInteger(R.integer.main_page_num_fragments_per_page);

        if (savedInstanceState != null) {
            // Restored values replace the defaults; the billing query started below overwrites
            // them again once it succeeds.
            boughtAllGames = savedInstanceState.getBoolean(STATE_USER_BOUGHT_ALL_GAMES);
            boughtBlitz = savedInstanceState.getBoolean(STATE_USER_BOUGHT_BLITZ);
            boughtFibonacci = savedInstanceState.getBoolean(STATE_USER_BOUGHT_FIBONACCI);
            bought144 = savedInstanceState.getBoolean(STATE_USER_BOUGHT_144);
            boughtHex = savedInstanceState.getBoolean(STATE_USER_BOUGHT_HEX);
            allGamesPrice = savedInstanceState.getString(STATE_IAP_ALL_GAMES_PRICE);
            blitzPrice = savedInstanceState.getString(STATE_IAP_BLITZ_PRICE);
            fibonacciPrice = savedInstanceState.getString(STATE_IAP_FIBONACCI_PRICE);
            price144 = savedInstanceState.getString(STATE_IAP_144_PRICE);
            hexPrice = savedInstanceState.getString(STATE_IAP_HEX_PRICE);
            // Defaults to the current count when the key is absent, which makes the page rescale
            // in onPostCreate a no-op.
            oldNumFragmentsPerPage = savedInstanceState.getInt(
                    STATE_OLD_NUM_FRAGMENTS_PER_PAGE, numFragmentsPerPage);
            popupShowing = savedInstanceState.getBoolean(STATE_IS_POPUP_SHOWING, false);
        } else {
            // These default values will be replaced later.
            String defaultPriceString = getString(R.string.inapp_price_unavailable);
            // The bundle price has its own fallback string, separate from the per-game
            // placeholder.
            allGamesPrice = getString(R.string.all_games_inapp_product_price);
            blitzPrice = defaultPriceString;
            fibonacciPrice = defaultPriceString;
            price144 = defaultPriceString;
            hexPrice = defaultPriceString;
            // A fresh launch has no previous layout, so the old and new counts match.
            oldNumFragmentsPerPage = numFragmentsPerPage;
        }

        // In order to display the correct price for each of our in-app purchases,
        // we need to load the user's inventory from Google Play Services.
        setupBilling();

        // The adapter receives both the current and previous per-page counts along with the game
        // names from Rules.
        DynamicFragmentPagerAdapter adapter = new DynamicFragmentPagerAdapter(
                getSupportFragmentManager(), Rules.getGameNames(),
                numFragmentsPerPage, oldNumFragmentsPerPage);
        mViewPager.setAdapter(adapter);
        mIndicator.setViewPager(mViewPager);
        mIndicator.setSnap(true);

        // A popup that was showing before a configuration change is shown again
        // in onAttachedToWindow().
        overflowMenu = new PopupMenu(this, mOverflowButton);
        overflowMenu.inflate(R.menu.menu_activity_main);
        overflowMenu.setOnMenuItemClickListener(this);
        overflowMenu.setOnDismissListener(this);
        // getDragToOpenListener exists only from API 19, so on older devices the menu opens by
        // click only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mOverflowButton.setOnTouchListener(overflowMenu.getDragToOpenListener());
        }
        // The version check runs only on a fresh launch, not on recreation after a configuration
        // change.
        if (savedInstanceState == null) {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int versionCode = packageInfo.versionCode;
                int lastInstalledVersionCode = StorageUtils.getLastInstalledVersionCode(this);
                // Any upgrade records the new version code, but the what's-new dialog shows only
                // for upgrades from a recorded version between 1 and 21; e.g. last 20 and current
                // 25 shows it, while last 0 or last 22 does not.
                if (versionCode > lastInstalledVersionCode) {
                    StorageUtils.setLastInstalledVersionCode(this, versionCode);
                    if (lastInstalledVersionCode > 0 && lastInstalledVersionCode < 22) {
                        new WhatsNewDialogFragment().show(getSupportFragmentManager(), "tag_whats_new_dialog");
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A failed lookup only skips the version logic; the activity still starts
                // normally.
                Log.w(TAG, "Failed to retrieve version code.", e);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        logLifecycle("onPostCreate()");
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has attached the adapter, so setCurrentItem can address the restored
        // page.
        if (savedInstanceState != null) {
            int lastCurrentPage = savedInstanceState.getInt(STATE_LAST_CURRENT_PAGE);
            // When the per-page count changes, fewer items per page doubles the index and more
            // items halves it; e.g. page 3 with 4 per page becomes page 6 with 2 per page, and
            // page 3 with 2 per page becomes page 1 with 4 per page by integer division. The
            // scaling is exact only when one count is twice the other.
            if (numFragmentsPerPage < oldNumFragmentsPerPage) {
                lastCurrentPage *= 2;
            } else if (oldNumFragmentsPerPage < numFragmentsPerPage) {
                lastCurrentPage /= 2;
            }
            mViewPager.setCurrentItem(lastCurrentPage);
            // The indicator is set separately so it matches the pager immediately.
            mIndicator.setCurrentItem(lastCurrentPage);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Showing the popup needs an attached window to anchor to, which is why the restore waits
        // for this callback instead of running in onCreate.
        if (popupShowing) {
            overflowMenu.show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        logLifecycle("onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_USER_BOUGHT_ALL_GAMES, boughtAllGames);
        outState.putBoolean(STATE_USER_BOUGHT_BLITZ, boughtBlitz);
        outState.putBoolean(STATE_USER_BOUGHT_FIBONACCI, boughtFibonacci);
        outState.putBoolean(STATE_USER_BOUGHT_144, bought144);
        outState.putBoolean(STATE_USER_BOUGHT_HEX, boughtHex);
        outState.putString(STATE_IAP_ALL_GAMES_PRICE, allGamesPrice);
        outState.putString(STATE_IAP_BLITZ_PRICE, blitzPrice);
        outState.putString(STATE_IAP_FIBONACCI_PRICE, fibonacciPrice);
        outState.putString(STATE_IAP_144_PRICE, price144);
        outState.putString(STATE_IAP_HEX_PRICE, hexPrice);
        outState.putInt(STATE_LAST_CURRENT_PAGE, mViewPager.getCurrentItem());
        // The current count is saved under the "old" key because the next instance reads it as the
        // previous configuration's count.
        outState.putInt(STATE_OLD_NUM_FRAGMENTS_PER_PAGE, numFragmentsPerPage);
        outState.putBoolean(STATE_IS_POPUP_SHOWING, popupShowing);
    }

    @Override
    protected void onResume() {
        logLifecycle("onResume()");
        super.onResume();
        // Attempt to re-fetch the inventory now that the activity is visible again.
        if (inventoryQueried && !iabHelper.isAsyncInProgress() && !pendingRecreate) {
            // Skipped while the helper reports an async operation in flight, and while a recreate
            // is pending because this instance is about to be replaced.
            iabHelper.queryInventoryAsync(skuList, inventoryListener);
        }
    }

    @Override
    public void onPostResume() {
        logLifecycle("onPostResume()");
        super.onPostResume();
        if (pendingRecreate) {
            // Need to recreate the activity in order to set the proper theme.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logLifecycle("recreate()");
                    recreate();
                }
            }, 500);
            pendingRecreate = false;
            return;
        }
        // Re-applies the known entitlements to fragments that registered during resume.
        updateFragmentPurchases();
    }

    @Override
    protected void onPause() {
        logLifecycle("onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        logLifecycle("onStop()");
        super.onStop();
    }

    @Override
    @OnClick({R.id.sign_in_button, R.id.overflow_button})
    public void onClick(View v) {
        // Both views are routed here by the generated binding; popupShowing tracks the menu so
        // onKeyUp and state saving can toggle and restore it.
        switch (v.getId()) {
            case R.id.sign_in_button:
                SignInDialogFragment.newInstance().show(getSupportFragmentManager(), "tag_sign_in_dialog");
                break;
            case R.id.overflow_button:
                overflowMenu.show();
                popupShowing = true;
                break;
        }
    }

    /**
     * Returning true consumes the menu key-down on devices of the matched brand, leaving the menu
     * toggle to onKeyUp.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consume the menu key down event on LG devices.
        return (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND))
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the menu key is intercepted; it toggles the overflow popup using popupShowing as
        // the known state.
        if (keyCode != KeyEvent.KEYCODE_MENU) {
            return super.onKeyUp(keyCode, event);
        }

        // Dismiss or show the menu overlay appropriately.
        if (popupShowing) {
            overflowMenu.dismiss();
            popupShowing = false;
        } else {
            overflowMenu.show();
            popupShowing = true;
        }
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Always reports the click as handled, including ids not listed.
        switch (item.getItemId()) {
            case R.id.menu_item_achievements:
                showAchievements();
                break;
            case R.id.menu_item_leaderboards:
                showLeaderboards();
                break;
            case R.id.menu_item_settings:
                openSettings();
                break;
            case R.id.menu_item_send_feedback:
                analyticsHelper.logEvent(Category.FEEDBACK, Action.SEND_FEEDBACK_CLICK);
                ShareUtils.sendFeedback(this, getWindow().getDecorView());
                break;
        }
        return true;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        // Runs on every dismissal, including outside taps and item clicks, keeping popupShowing
        // accurate for onKeyUp and saved state.
        popupShowing = false;
    }

    /**
     * Displays the achievements screen.
     */
    private void showAchievements() {
        // A signed-out user gets the sign-in dialog instead of the achievements screen.
        if (isSignedIn()) {
            analyticsHelper.logEvent(Category.PLAY_GAMES, Action.OPEN_ACHIEVEMENTS_SCREEN);
            Intent intent = Games.Achievements.getAchievementsIntent(getApiClient());
            startActivityForResult(intent, REQUEST_ACHIEVEMENTS);
        } else {
            SignInDialogFragment.newInstance().show(getSupportFragmentManager(), "tag_sign_in_dialog");
        }
    }

    /**
     * Displays the leaderboards screen.
     */
    public void showLeaderboards() {
        // Same sign-in gate as showAchievements.
        if (isSignedIn()) {
            analyticsHelper.logEvent(Category.PLAY_GAMES, Action.OPEN_LEADERBOARDS_SCREEN);
            Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(getApiClient());
            startActivityForResult(intent, REQUEST_LEADERBOARDS);
        } else {
            SignInDialogFragment.newInstance().show(getSupportFragmentManager(), "tag_sign_in_dialog");
        }
    }

    /**
     * Opens the settings screen.
     */
    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // Extra read by SettingsActivity; this side applies fade_scale_in and fade_out itself
        // right after starting it.
        intent.putExtra("extra_override_pending_transition", true);
        startActivityForResult(intent, REQUEST_SETTINGS);
        // overridePendingTransition must come right after the start call to affect that
        // transition.
        overridePendingTransition(R.anim.fade_scale_in, R.anim.fade_out);
    }
    @Override
    public void onNewGameConfirmed(Rules rules) {
        analyticsHelper.logEvent(Category.GENERAL, Action.START_NEW_GAME, rules.getName());
        // The game activity class depends on the chosen rules, and the rules object travels to it
        // as an extra.
        Intent next = new Intent(this, rules.getGameActivityClass());
        next.putExtra("extra_game_rules", rules);
        next.putExtra("extra_force_new_game", true);
        startResumeGame(next, null, true);
    }

    @Override
    public void startResumeGame(Intent intent, GridTileLayout sourceView, boolean overrideTransition) {
        // All game launches share REQUEST_PLAY_GAME; their results pass through onActivityResult,
        // where the billing helper looks first.
        startActivityForResult(intent, REQUEST_PLAY_GAME);
        if (overrideTransition) {
            overridePendingTransition(R.anim.fade_scale_in, R.anim.fade_out);
        }
    }

    @Override
    public void startHowToPlay(Intent intent, boolean overrideTransition) {
        startActivityForResult(intent, REQUEST_HOW_TO_PLAY);
        if (overrideTransition) {
            overridePendingTransition(R.anim.fade_scale_in, R.anim.fade_out);
        }
    }

    @Override
    public void onSignInRequested() {
        // Avoids starting a second sign-in when already signed in.
        if (!isSignedIn()) {
            super.signIn();
        }
    }

    @Override
    public void onSignInFailed() {
        // The sign-in button is visible only after a failed sign-in and hidden after a successful
        // one.
        mSignInButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSignInSucceeded() {
        mSignInButton.setVisibility(View.GONE);
    }

    // Helper methods.

    /**
     * Initializes the in-app billing flow.
     */
    private void setupBilling() {
        // Created anew in each onCreate, then disposed and nulled in onDestroy.
        iabHelper = new IabHelper(this, Constants.publicKey);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // Setup can finish after onDestroy has nulled the helper, so this callback returns
                // early in that case, as do the other billing callbacks.
                if (iabHelper == null) {
                    return;
                }
                if (!result.isSuccess()) {
                    Log.w(TAG, "Failed to setup in-app billing: " + result);
                    return;
                }
                // The billing setup succeeded, so we can query the user's purchases.
                if (!iabHelper.isAsyncInProgress()) {
                    iabHelper.queryInventoryAsync(skuList, inventoryListener);
                }
            }
        });
    }

    /**
     * A flag indicating whether or not the user has purchased the respective game.
     *
     * Notes:
     *  - For games that do not require an in-app purchase to play, this method will
     *    always return true.
     *
     * @param rules the rules we'd like to check
     * @return true iff the user has an entitlement to the desired game
     */
    public boolean isGameBought(Rules rules) {
        // Example: with only boughtBlitz true, Blitz rules return true, Hex rules return false,
        // and rules without custom merge return true.
        if (boughtAllGames || !rules.usesCustomMerge()) {
            // The user has bought all games, or this is a free game.
            return true;
        }
        // Names are matched exactly; any other paid game name is logged and treated as not bought.
        switch (rules.getName()) {
            case "Blitz": return boughtBlitz;
            case "Fibonacci": return boughtFibonacci;
            case "144": return bought144;
            case "Hex": return boughtHex;
        }
        Log.w(TAG, "made request for an invalid game name: " + rules.getName());
        return false;
    }

    /**
     * Returns the in-app product price for the given game's feature.
     *
     * @param rules the rules we'd like to return the price for
     * @return the in-app product's price
     */
    public String getGamePrice(Rules rules) {
        // A null or empty stored price falls back to the unavailable placeholder, as does an
        // unknown name.
        final String defaultPriceString = getString(R.string.inapp_price_unavailable);
        switch (rules.getName()) {
            case "Blitz": return !TextUtils.isEmpty(blitzPrice)
                    ? blitzPrice : defaultPriceString;
            case "Fibonacci": return !TextUtils.isEmpty(fibonacciPrice)
                    ? fibonacciPrice : defaultPriceString;
            case "144": return !TextUtils.isEmpty(price144)
                    ? price144 : defaultPriceString;
            case "Hex": return !TextUtils.isEmpty(hexPrice)
                    ? hexPrice : defaultPriceString;
        }
        return defaultPriceString;
    }

    /**
     * Returns the all games product's price.
     *
     * @return the in-app product's price
     */
    public String getAllGamesPrice() {
        // A null or empty value falls back to the bundle's resource price string.
        return TextUtils.isEmpty(allGamesPrice)
                ? getString(R.string.all_games_inapp_product_price) : allGamesPrice;
    }

    /** Receives the user's inventory from Google Play Services. */
    private final IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Ownership and prices arrive through separate callbacks; this one recomputes every bought
        // flag from the inventory, so a product absent from it clears its flag.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (iabHelper == null) {
                return;
            }
            if (result.isFailure()) {
                Log.w(TAG, "Failed to query user's purchases: " + result);
                return;
            }
            // Marks a successful query so later onResume calls refresh the inventory.
            inventoryQueried = true;

            boughtBlitz = inv.getPurchase(Constants.skuBlitz) != null;
            boughtFibonacci = inv.getPurchase(Constants.skuFibonacci) != null;
            bought144 = inv.getPurchase(Constants.sku144) != null;
            boughtHex = inv.getPurchase(Constants.skuHex) != null;
            boughtAllGames = inv.getPurchase(Constants.skuPremium) != null;
            // Persists the owned state and analytics flag before the visible pages are updated.
            updateOwnedState();
            updateFragmentPurchases();
        }

        // Fills the displayed prices from SKU details and pushes only price texts to the pages,
        // not entitlements.
        @Override
        public void onQuerySkuDetailsFinished(IabResult result, Inventory inv) {
            if (iabHelper == null) {
                return;
            }
            if (result.isFailure()) {
                Log.w(TAG, "Failed to query user's purchases: " + result);
                return;
            }
            inventoryQueried = true;

            SkuDetails blitzDetails = inv.getSkuDetails(Constants.skuBlitz);
            SkuDetails fibonacciDetails = inv.getSkuDetails(Constants.skuFibonacci);
            SkuDetails details144 = inv.getSkuDetails(Constants.sku144);
            SkuDetails hexDetails = inv.getSkuDetails(Constants.skuHex);
            SkuDetails allGamesDetails = inv.getSkuDetails(Constants.skuPremium);
            final String defaultPriceString = getString(R.string.inapp_price_unavailable);
            // A product with no details gets the placeholder; e.g. a null blitzDetails leaves
            // blitzPrice as the unavailable string.
            blitzPrice = blitzDetails == null ? defaultPriceString : blitzDetails.getPrice();
            fibonacciPrice = fibonacciDetails == null ? defaultPriceString : fibonacciDetails.getPrice();
            price144 = details144 == null ? defaultPriceString : details144.getPrice();
            hexPrice = hexDetails == null ? defaultPriceString : hexDetails.getPrice();
            allGamesPrice = allGamesDetails == null ? getString(R.string.all_games_inapp_product_price)
                    : allGamesDetails.getPrice();
            updateFragmentPrices();
        }
    };

    /** Callback for when a purchase is finished. */
    private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
        // Sets only the flag for the bought product and leaves the others as they were, unlike the
        // inventory listener, which recomputes all of them.
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (iabHelper == null) {
                return;
            }
            // Any failure returns before a flag changes.
            if (result.isFailure()) {
                // Response code 1 is BILLING_RESPONSE_RESULT_USER_CANCELED.
                if (result.getResponse() != 1) {
                    Toast.makeText(MainActivity.this, R.string.catastrophic_error_strings,
                            Toast.LENGTH_SHORT).show();
                    Log.w(TAG, "failed to complete user purchase: " + result);
                }
                return;
            }
            // An unrecognized SKU sets no flag but still refreshes the owned state and pages
            // below.
            if (purchase.getSku().equals(Constants.skuPremium)) {
                boughtAllGames = true;
            } else if (purchase.getSku().equals(Constants.skuBlitz)) {
                boughtBlitz = true;
            } else if (purchase.getSku().equals(Constants.skuFibonacci)) {
                boughtFibonacci = true;
            } else if (purchase.getSku().equals(Constants.sku144)) {
                bought144 = true;
            } else if (purchase.getSku().equals(Constants.skuHex)) {
                boughtHex = true;
            }
            updateOwnedState();
            updateFragmentPurchases();
        }
    };

    /**
     * Starts the in-app purchase flow for the given game's in-app product.
     *
     * @param gameName the name of the game we'd like to purchase
     */
    @Override
    public void purchaseGame(String gameName) {
        // Only the four paid single-game names map to products; any other name is logged and no
        // purchase starts.
        switch (gameName) {
            case "Blitz":
                launchPurchaseFlow(Constants.skuBlitz); break;
            case "Fibonacci":
                launchPurchaseFlow(Constants.skuFibonacci); break;
            case "144":
                launchPurchaseFlow(Constants.sku144); break;
            case "Hex":
                launchPurchaseFlow(Constants.skuHex); break;
            default:
                Log.w(TAG, "invalid game name: " + gameName);
        }
    }

    /** Purchases all the in-app products joined into a single entitlement. */
    @Override
    public void purchaseAllGames() {
        launchPurchaseFlow(Constants.skuPremium);
    }

    /**
     * Initiates the in-app billing purchase flow for the given item.
     * 
     * @param sku the product code of the item
     */
    private void launchPurchaseFlow(String sku) {
        // When another billing operation is running, the launch is skipped with no feedback to the
        // user.
        if (!iabHelper.isAsyncInProgress()) {
            iabHelper.launchPurchaseFlow(this, sku, IAB_REQUEST_CODE,
                    purchaseFinishedListener, "");
        }
    }

    // Helper callback methods.

    /**
     * Updates the user's in-app purchase prices that are displayed throughout the UI.
     */
    private void updateFragmentPrices() {
        // Walks only registered fragments; pages with other game names match no case and keep
        // their texts.
        for (int i = 0; i < pageFragments.size(); i++) {
            MainPageFragment fragment = pageFragments.get(i);
            switch (fragment.getRules().getName()) {
                case "Blitz":
                    fragment.updateBuyTexts(blitzPrice, allGamesPrice); break;
                case "Fibonacci":
                    fragment.updateBuyTexts(fibonacciPrice, allGamesPrice); break;
                case "144":
                    fragment.updateBuyTexts(price144, allGamesPrice); break;
                case "Hex":
                    fragment.updateBuyTexts(hexPrice, allGamesPrice); break;
            }
        }
    }

    /**
     * Updates the user's entitlements throughout the UI.
     */
    private void updateFragmentPurchases() {
        // Calls showGameButtons for each page whose game is free or owned; no path here hides
        // buttons.
        for (int i = 0; i < pageFragments.size(); i++) {
            MainPageFragment fragment = pageFragments.get(i);
            Rules rules = fragment.getRules();
            if (!rules.usesCustomMerge() || boughtAllGames) {
                // This is a free game or the user has bought all games.
                fragment.showGameButtons();
                continue;
            }
            switch (rules.getName()) {
                case "Blitz":
                    if (boughtBlitz) {
                        fragment.showGameButtons();
                    }
                    break;
                case "Fibonacci":
                    if (boughtFibonacci) {
                        fragment.showGameButtons();
                    }
                    break;
                case "144":
                    if (bought144) {
                        fragment.showGameButtons();
                    }
                    break;
                case "Hex":
                    if (boughtHex) {
                        fragment.showGameButtons();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logLifecycle("onActivityResult()");
        // The billing helper looks first; a result it handles stops here, and anything else goes
        // to PlayGamesActivity.
        if (iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // The result was handled by the iabHelper. Do nothing.
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        logLifecycle("onRestart()");
        super.onRestart();
        // A theme change made in settings while the activity was stopped schedules a recreate for
        // onPostResume.
        boolean darkTheme = StorageUtils.isDarkThemeSelected(this);
        if (this.darkTheme != darkTheme) {
            this.darkTheme = darkTheme;
            pendingRecreate = true;
        }
    }

    @Override
    public void onDestroy() {
        logLifecycle("onDestroy()");
        super.onDestroy();
        // Nulled after dispose so late billing callbacks hit their early-return guards.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    @Override
    public void onMainPageResumed(MainPageFragment fragment) {
        // A fragment resumed again is not added twice.
        if (!pageFragments.contains(fragment)) {
            pageFragments.add(fragment);
        }
    }

    @Override
    public void onMainPagePaused(MainPageFragment fragment) {
        // Removing a fragment that is not in the list leaves it unchanged.
        pageFragments.remove(fragment);
    }

    private void updateOwnedState() {
        // True if any paid product is owned; e.g. only bought144 true gives true.
        boolean ownedPremiumGames = (boughtAllGames || boughtBlitz || boughtFibonacci
                || bought144 || boughtHex);
        // Writes storage only when the stored flag differs, avoiding a write on every refresh.
        if (StorageUtils.isUserMadePurchase(this) != ownedPremiumGames) {
            StorageUtils.setUserMadePurchase(this, ownedPremiumGames);
        }
        // Analytics is updated on every call.
        analyticsHelper.setPaidVersion(ownedPremiumGames);
    }

    private static void logLifecycle(String msg) {
    }
}
