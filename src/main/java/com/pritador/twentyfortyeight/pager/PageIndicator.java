package com.pritador.twentyfortyeight.pager;

import android.support.v4.view.ViewPager;

/**
 * Interface to apply to any page indicator.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {}
