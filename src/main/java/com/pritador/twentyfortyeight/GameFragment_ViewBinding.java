/*
 * Binds GameFragment's four view fields to required views in the inflated layout when it is
 * constructed, and nulls them again in unbind(). GameFragment keeps this Unbinder from
 * ButterKnife.bind and calls unbind() in onDestroyView.
 */
package com.pritador.twentyfortyeight;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class GameFragment_ViewBinding implements Unbinder {
  private GameFragment fragment;

  public GameFragment_ViewBinding(GameFragment fragment, View source) {
    this.fragment = fragment;
    fragment.mLayout = Utils.findRequiredViewAsType(source, R.id.grid_layout, "field 'mLayout'", GridTileLayout.class);
    fragment.mCurrentTimeView = Utils.findRequiredViewAsType(source, R.id.current_time, "field 'mCurrentTimeView'", TextView.class);
    fragment.mCurrentScoreView = Utils.findRequiredViewAsType(source, R.id.current_score, "field 'mCurrentScoreView'", TextView.class);
    fragment.mHighScoreView = Utils.findRequiredViewAsType(source, R.id.high_score, "field 'mHighScoreView'", TextView.class);
  }

  @Override
  public void unbind() {
    GameFragment fragment = this.fragment;
    // A second unbind() finds the fragment reference already cleared and throws instead of
    // clearing the fields twice.
    if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
    this.fragment = null;

    fragment.mLayout = null;
    fragment.mCurrentTimeView = null;
    fragment.mCurrentScoreView = null;
    fragment.mHighScoreView = null;
  }
}
