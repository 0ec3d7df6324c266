/*
 * Wires MainActivity's view fields and clicks to the inflated layout: the constructor looks up
 * four required views by id, stores them in the activity's fields, and adds debouncing click
 * listeners that forward both buttons to MainActivity.onClick. unbind undoes this once, and a
 * second call throws.
 */
package com.pritador.twentyfortyeight;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pritador.twentyfortyeight.pager.CirclePageIndicator;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Kept so unbind can detach listeners after the activity's fields are nulled.
   */
  private View signInButtonView;

  private View overflowButtonView;

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // Throws with the given description if the id is missing or has another type.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    target.mIndicator = Utils.findRequiredViewAsType(source, R.id.pager_indicator, "field 'mIndicator'", CirclePageIndicator.class);
    view = Utils.findRequiredView(source, R.id.sign_in_button, "field 'mSignInButton' and method 'onClick'");
    target.mSignInButton = view;
    signInButtonView = view;
    // Suppresses rapid repeat clicks before forwarding to onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.overflow_button, "field 'mOverflowButton' and method 'onClick'");
    target.mOverflowButton = view;
    overflowButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A null target means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mIndicator = null;
    target.mSignInButton = null;
    target.mOverflowButton = null;

    signInButtonView.setOnClickListener(null);
    signInButtonView = null;
    overflowButtonView.setOnClickListener(null);
    overflowButtonView = null;
  }
}
