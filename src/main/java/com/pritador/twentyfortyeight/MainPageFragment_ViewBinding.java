/*
 * Connects MainPageFragment's annotated fields and click handler to the inflated layout;
 * ButterKnife.bind in onCreateView creates it and hands it back as the Unbinder. The constructor
 * looks up each required view by id, stores it in the fragment's field, and routes the five
 * clickable views to the fragment's single onClick, which switches on the view id. It keeps its
 * own reference to each clickable view so unbind can still remove the listeners after the
 * fragment's fields are nulled.
 */
package com.pritador.twentyfortyeight;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainPageFragment_ViewBinding implements Unbinder {
  private MainPageFragment target;

  /**
   * Kept apart from the fragment's field because unbind nulls that field before detaching this
   * view's listener.
   */
  private View newGameView;

  private View resumeGameView;

  private View howToPlayView;

  private View buyGameView;

  private View buyAllGamesView;

  public MainPageFragment_ViewBinding(final MainPageFragment target, View source) {
    this.target = target;

    View view;
    // A required view missing from the layout raises an exception, and the description string
    // names the field or method in its message.
    target.mGridTileLayout = Utils.findRequiredViewAsType(source, R.id.view_group, "field 'mGridTileLayout'", GridTileLayout.class);
    view = Utils.findRequiredView(source, R.id.new_game, "field 'mNewGame' and method 'onClick'");
    target.mNewGame = view;
    newGameView = view;
    // The debouncing wrapper drops a rapid repeat click before it reaches onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.resume_game, "field 'mResumeGame' and method 'onClick'");
    target.mResumeGame = view;
    resumeGameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.how_to_play, "field 'mHowToPlay' and method 'onClick'");
    target.mHowToPlay = view;
    howToPlayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.buy_game, "field 'mBuyGameTextView' and method 'onClick'");
    // Only the buy views are cast to TextView because the fragment sets their text; castView fails
    // if the view has another type.
    target.mBuyGameTextView = Utils.castView(view, R.id.buy_game, "field 'mBuyGameTextView'", TextView.class);
    buyGameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.buy_all_games, "field 'mBuyAllGamesTextView' and method 'onClick'");
    target.mBuyAllGamesTextView = Utils.castView(view, R.id.buy_all_games, "field 'mBuyAllGamesTextView'", TextView.class);
    buyAllGamesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    MainPageFragment target = this.target;
    // target doubles as the bound marker: it is cleared first, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGridTileLayout = null;
    target.mNewGame = null;
    target.mResumeGame = null;
    target.mHowToPlay = null;
    target.mBuyGameTextView = null;
    target.mBuyAllGamesTextView = null;

    newGameView.setOnClickListener(null);
    newGameView = null;
    resumeGameView.setOnClickListener(null);
    resumeGameView = null;
    howToPlayView.setOnClickListener(null);
    howToPlayView = null;
    buyGameView.setOnClickListener(null);
    buyGameView = null;
    buyAllGamesView.setOnClickListener(null);
    buyAllGamesView = null;
  }
}
