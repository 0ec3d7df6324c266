/*
 * Draws the theme's selectableItemBackground over the text, using the same approach as
 * SelectableLinearLayout. It forwards drawable state, bounds, hotspot and state jumps to that
 * drawable, and accepts the drawable's invalidation requests through verifyDrawable.
 */
package com.pritador.twentyfortyeight.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class SelectableTextView extends TextView {

    private final Drawable selectableBackground;

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The single attribute is resolved from the context's theme and read back at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] {
                android.R.attr.selectableItemBackground
        });
        selectableBackground = a.getDrawable(0);
        selectableBackground.setCallback(this);

        // The TypedArray is recycled only after the drawable has been read from it.
        a.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Keeps the highlight's state matching the view's pressed or focused state, then redraws.
        selectableBackground.setState(getDrawableState());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Stretches the highlight over the whole view on each size change.
        selectableBackground.setBounds(0, 0, w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Drawn after the text so the highlight overlays it.
        selectableBackground.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, invalidation requests from the highlight's animations would be ignored.
        return super.verifyDrawable(who) || who == selectableBackground;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();

        selectableBackground.jumpToCurrentState();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);

        // This is only called on Lollipop and later, where it places the ripple's origin at the
        // touch point.
        selectableBackground.setHotspot(x, y);
    }
}
