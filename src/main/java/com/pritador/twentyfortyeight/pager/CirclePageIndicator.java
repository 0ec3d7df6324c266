/*
 * Draws a row of outlined circles, one per adapter page of a ViewPager, plus a filled circle over
 * the current page. setViewPager must be called before setCurrentItem; it registers this view as a
 * page change listener of the pager. The three listener callbacks update currentPage and
 * pageOffset, and onDraw places the filled circle from them, while snap decides whether scrolling
 * or only a selection moves it. onMeasure and onDraw use the same spacing of three radii per page.
 */
package com.pritador.twentyfortyeight.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.util.ThemeUtils;

/**
 * Draws one circle per page of a {@link ViewPager}, with the current page's circle filled. The
 * circles take the theme's accent colour, so they show on the dark and the light themes alike.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Four dp in pixels; it sets both the size of each circle and the spacing between them.
     */
    private final float radius;

    private ViewPager viewPager;
    private int currentPage;
    private float pageOffset;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    /**
     * With snap the filled circle jumps to a page once it is selected, instead of sliding along
     * with the scroll.
     */
    private boolean snap;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // For example, a density of 2 gives a radius of 8 px and a stroke width of 2 px.
        radius = 4 * density;
        int color = ThemeUtils.getThemeAttributeValue(context.getTheme(), R.attr.accentColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);
    }

    /** Shows the pages of the given pager and follows its page changes. */
    public void setViewPager(ViewPager view) {
        viewPager = view;
        // Adding rather than replacing the listener leaves the pager's other listeners in place.
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        // A new pager can change the page count, and with it the measured width.
        requestLayout();
        invalidate();
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    /** Moves the pager, and the filled circle, to the given page. */
    public void setCurrentItem(int item) {
        // viewPager must already be set through setViewPager.
        viewPager.setCurrentItem(item);
        currentPage = item;
        // A zero offset puts the fill exactly on the item, even while a scroll is under way.
        pageOffset = 0;
        invalidate();
    }

    private int getPageCount() {
        // With no pager or no adapter there are no pages, so the view measures to its padding plus
        // the stroke and draws nothing.
        return viewPager == null || viewPager.getAdapter() == null
                ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Without snap the fill moves continuously; for example, position 1 with an offset of 0.5
        // puts it halfway between circles 1 and 2.
        if (!snap) {
            currentPage = position;
            pageOffset = positionOffset;
            invalidate();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Without snap the scroll moves the fill; a selection made without a scroll still moves
        // it.
        if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            pageOffset = 0;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Read only by onPageSelected.
        scrollState = state;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Each circle is two radii wide with one radius of gap between them, so centres are three
        // radii apart.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius
                + Math.max(0, count - 1) * radius + 2 * strokePaint.getStrokeWidth());
        // With the same numbers the height is 16 + 4 = 20 px; the stroke is added on both sides.
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius
                + 2 * strokePaint.getStrokeWidth());
        // resolveSize lets an exact or an at-most spec from the parent override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // Example: radius 8 gives a step of 24, and 3 pages in 100 px of content start at (100 -
        // 48) / 2 = 26.
        float step = 3 * radius;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // The row of circles is centred horizontally and vertically within the padding.
        float startX = getPaddingLeft() + (contentWidth - (count - 1) * step) / 2;
        float centerY = getPaddingTop()
                + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * step, centerY, radius, strokePaint);
        }
        // Drawn after the outlines so that it covers the current page's outline; currentPage plus
        // pageOffset lets it sit between two centres.
        canvas.drawCircle(startX + (currentPage + pageOffset) * step, centerY, radius, fillPaint);
    }
}
