/*
 * Draws the theme's selectableItemBackground on top of the layout's children and keeps that
 * drawable in step with the view. Pressed and focus state, size, touch hotspot and state jumps are
 * all forwarded to it. Its callback is this view, and verifyDrawable accepts it, so the drawable's
 * own animation frames cause redraws.
 */
package com.pritador.twentyfortyeight.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link android.widget.LinearLayout} that responds to touch focus by
 * using the system-defined selectableItemBackground.
 */
public class SelectableLinearLayout extends LinearLayout {

    /**
     * The selectable background drawable.
     */
    private final Drawable selectableBackground;

    public SelectableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The attribute is resolved from the context's theme; index 0 matches the only entry in
        // the array.
        TypedArray a = context.obtainStyledAttributes(new int[] {
                android.R.attr.selectableItemBackground
        });
        selectableBackground = a.getDrawable(0);
        // Registering the view as callback lets the drawable request redraws, which verifyDrawable
        // below must accept.
        selectableBackground.setCallback(this);

        a.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Copies pressed and focused state onto the drawable and redraws so the highlight appears
        // at once.
        selectableBackground.setState(getDrawableState());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Until the first size change the drawable's bounds are empty, so nothing is drawn.
        selectableBackground.setBounds(0, 0, w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Drawn after super.draw so the highlight lies over the children.
        selectableBackground.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == selectableBackground;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();

        // Skips any running state transition, such as a pending fade.
        selectableBackground.jumpToCurrentState();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);

        // This is called only on Lollipop and later; it moves the ripple's origin to the touch
        // point.
        selectableBackground.setHotspot(x, y);
    }
}
