/*
 * Shows the start page for one game variant: a preview grid painted from the saved game, and
 * buttons to resume, start a new game, read the rules or buy the variant. newInstance stores the
 * rules name in the arguments, and onCreate turns it back into the Rules object that every later
 * step reads. onCreateView binds and styles the views, onStart repaints the preview from storage,
 * and onResume decides which buttons show. The host must implement Callbacks and must also be a
 * MainActivity, because prices, purchase state and new-game confirmation are read from it.
 */
package com.pritador.twentyfortyeight;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.pritador.twentyfortyeight.analytics.Action;
import com.pritador.twentyfortyeight.analytics.AnalyticsHelper;
import com.pritador.twentyfortyeight.analytics.Category;
import com.pritador.twentyfortyeight.dialog.NewGameDialogFragment;
import com.pritador.twentyfortyeight.game.Rules;
import com.pritador.twentyfortyeight.game.Tile;
import com.pritador.twentyfortyeight.util.StorageUtils;
import com.pritador.twentyfortyeight.util.ThemeUtils;

public class MainPageFragment extends Fragment implements View.OnClickListener {
    /**
     * Implemented by the host activity; onAttach rejects any activity that lacks it, so callbacks
     * is non-null from attach onward.
     */
    public interface Callbacks {
        void onMainPageResumed(@NonNull MainPageFragment mainPageFragment);

        void onMainPagePaused(@NonNull MainPageFragment mainPageFragment);

        void startResumeGame(@NonNull Intent intent, @NonNull GridTileLayout sourceView,
                boolean overrideTransitionAnimation);

        void startHowToPlay(@NonNull Intent intent, boolean overrideTransitionAnimation);

        void purchaseGame(@NonNull String rulesName);

        void purchaseAllGames();
    }

    /**
     * The name is the only argument, and onCreate rebuilds the Rules from it with Rules.fromName,
     * so it must be a name that method accepts.
     */
    public static MainPageFragment newInstance(String rulesName) {
        MainPageFragment fragment = new MainPageFragment();
        Bundle args = new Bundle();
        args.putString("key_game_name", rulesName);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable private Callbacks callbacks;

    @Nullable private Unbinder unbinder;

    /**
     * These six fields are filled by MainPageFragment_ViewBinding in onCreateView and set back to
     * null in onDestroyView, so they may only be used while the view exists.
     */
    @BindView(R.id.view_group) GridTileLayout mGridTileLayout;
    @BindView(R.id.new_game) View mNewGame;
    @BindView(R.id.resume_game) View mResumeGame;
    @BindView(R.id.how_to_play) View mHowToPlay;
    @BindView(R.id.buy_game) TextView mBuyGameTextView;
    @BindView(R.id.buy_all_games) TextView mBuyAllGamesTextView;

    private Rules rules;
    private AnalyticsHelper analyticsHelper;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checking at attach time makes a wrong host fail at once rather than on the first
        // callback.
        if (!(activity instanceof MainPageFragment.Callbacks)) {
            throw new ClassCastException(activity.toString() + " must implement MainPageFragment.Callbacks");
        }
        callbacks = (MainPageFragment.Callbacks) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsHelper = AnalyticsHelper.getInstance(getActivity().getApplication());
        rules = Rules.fromName(getArguments().getString("key_game_name"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        ((TextView) rootView.findViewById(R.id.caption)).setText(rules.getName());
        mGridTileLayout.setRules(rules, StorageUtils.isDarkThemeSelected(getActivity()));

        MainActivity activity = (MainActivity) getActivity();
        // Prices come from the host activity; onResume reads them again, so the buy labels follow
        // whatever it returns then.
        String price = activity.getGamePrice(rules);
        updateBuyTexts(price, activity.getAllGamesPrice());

        TextView buttonView = rootView.findViewById(R.id.card_label);
        // Every background in this method is cast to GradientDrawable, so the layout's button
        // backgrounds must be gradient shapes or the cast throws ClassCastException.
        GradientDrawable backgroundDrawable = (GradientDrawable) buttonView.getBackground();
        // Variants with a custom merge get the special color and the buy-game label on the card;
        // all others get the primary color and the how-to-play label.
        if (rules.usesCustomMerge()) {
            backgroundDrawable.setColor(ThemeUtils.getThemeAttributeValue(getActivity().getTheme(), R.attr.colorSpecialTextView));
            buttonView.setText(R.string.button_buy_game);
        } else {
            backgroundDrawable.setColor(ThemeUtils.getThemeAttributeValue(getActivity().getTheme(), R.attr.colorButtonPrimary));
            buttonView.setText(R.string.button_how_to_play);
        }

        // Hexagonal rules use the tablet padding dimension for the resume button; all other rules
        // use the phone dimension.
        int padding = rules.isHexagonal()
                ? getResources().getDimensionPixelSize(R.dimen.vertical_padding_tablet)
                : getResources().getDimensionPixelSize(R.dimen.vertical_padding_phone);
        mResumeGame.setPadding(padding, padding, padding, padding);
        // All five buttons use this one color, read once from the current theme.
        int textViewColor = ThemeUtils.getThemeAttributeValue(getActivity().getTheme(), R.attr.colorTextViewButton);
        backgroundDrawable = (GradientDrawable) mResumeGame.getBackground();
        backgroundDrawable.setColor(textViewColor);
        backgroundDrawable = (GradientDrawable) mNewGame.getBackground();
        backgroundDrawable.setColor(textViewColor);
        backgroundDrawable = (GradientDrawable) mHowToPlay.getBackground();
        backgroundDrawable.setColor(textViewColor);
        backgroundDrawable = (GradientDrawable) mBuyGameTextView.getBackground();
        backgroundDrawable.setColor(textViewColor);
        backgroundDrawable = (GradientDrawable) mBuyAllGamesTextView.getBackground();
        backgroundDrawable.setColor(textViewColor);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no saved game the preview is not repainted here.
        if (StorageUtils.isGameInProgress(getActivity(), rules.getName())) {
            // Only non-null cells are painted below, so without this clear, cells emptied since
            // the last paint would keep their old colors; resetting the flag limits the clear to
            // once per change.
            if (StorageUtils.isGameGridDirty(getActivity(), rules.getName())) {
                StorageUtils.setGameGridDirty(getActivity(), rules.getName(), false);
                mGridTileLayout.clearTiles();
            }
            Tile[][] grid = StorageUtils.getTileGrid(getActivity(), rules.getName());
            for (int r = 0; r < grid.length; r++) {
                for (int c = 0; c < grid[r].length; c++) {
                    if (grid[r][c] != null) {
                        // Cell (r, c) of the stored grid colors the same cell of the preview,
                        // using the tile's value.
                        mGridTileLayout.setTileColor(r, c, grid[r][c].getValue());
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        callbacks.onMainPageResumed(this);

        MainActivity activity = (MainActivity) getActivity();
        // The game buttons are shown for variants without a custom merge or ones already bought;
        // otherwise the buy views stay as the layout left them.
        if (!rules.usesCustomMerge() || activity.isGameBought(rules)) {
            showGameButtons();
        }
        String price = activity.getGamePrice(rules);
        updateBuyTexts(price, activity.getAllGamesPrice());
    }

    @OnClick({R.id.new_game, R.id.resume_game, R.id.how_to_play, R.id.buy_game, R.id.buy_all_games})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.resume_game: {
                analyticsHelper.logEvent(Category.GENERAL, Action.RESUME_GAME_CLICK, rules.getName());
                Intent intent = new Intent(getActivity(), rules.getGameActivityClass());
                intent.putExtra("extra_game_rules", rules);
                // The grid layout is handed over as the source view, and the custom transition is
                // asked for.
                callbacks.startResumeGame(intent, mGridTileLayout, true);
                break;
            }
            case R.id.how_to_play: {
                analyticsHelper.logEvent(Category.GENERAL, Action.HOW_TO_PLAY_CLICK, rules.getName());
                Intent intent = new Intent(getActivity(), rules.getHowToPlayClass());
                // On tablets the default transition is kept; on phones the override flag is passed
                // both as an intent extra and to the callback.
                boolean overrideTransitionAnimation = !getResources().getBoolean(R.bool.is_tablet_device_type);
                intent.putExtra("extra_game_rules", rules);
                intent.putExtra("extra_override_pending_transition", overrideTransitionAnimation);
                callbacks.startHowToPlay(intent, overrideTransitionAnimation);
                break;
            }
            case R.id.new_game: {
                // With a game in progress a confirmation dialog is shown first; otherwise
                // MainActivity.onNewGameConfirmed runs at once.
                if (StorageUtils.isGameInProgress(getActivity(), rules.getName())) {
                    NewGameDialogFragment.newInstance(rules, R.string.new_game_dialog_message)
                            .show(getActivity().getSupportFragmentManager(), "tag_new_game");
                } else {
                    ((MainActivity) getActivity()).onNewGameConfirmed(rules);
                }
                break;
            }
            case R.id.buy_game: {
                callbacks.purchaseGame(rules.getName());
                break;
            }
            case R.id.buy_all_games: {
                callbacks.purchaseAllGames();
                break;
            }
        }
    }

    /**
     * Hides both buy views and shows New game; Resume shows only while a saved game exists, and
     * How to play is left as it is.
     */
    public void showGameButtons() {
        mBuyGameTextView.setVisibility(View.GONE);
        mBuyAllGamesTextView.setVisibility(View.GONE);
        mResumeGame.setVisibility(StorageUtils.isGameInProgress(getActivity(), rules.getName())
                ? View.VISIBLE : View.GONE);
        mNewGame.setVisibility(View.VISIBLE);
    }

    /**
     * Each label gets its price on a second line; a null price appears as the text null through
     * string concatenation.
     */
    public void updateBuyTexts(String gamePrice, String allGamesPrice) {
        mBuyGameTextView.setText(getString(R.string.buy_game) + "\n" + gamePrice);
        mBuyAllGamesTextView.setText(getString(R.string.buy_all_games) + "\n" + allGamesPrice);
    }

    @Override
    public void onPause() {
        super.onPause();

        callbacks.onMainPagePaused(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // This nulls every bound view field and removes the click listeners; calling it a second
        // time throws IllegalStateException.
        unbinder.unbind();
    }

    /**
     * Null until onCreate has run.
     */
    public Rules getRules() {
        return rules;
    }
}
