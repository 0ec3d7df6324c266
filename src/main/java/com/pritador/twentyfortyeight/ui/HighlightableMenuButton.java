package com.pritador.twentyfortyeight.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageButton;

/**
 * A {@link android.widget.ImageButton} that tells accessibility services it
 * can open a popup when clicked, and keeps the hotspot bounds of its
 * background drawable matched to its own size.
 */
public class HighlightableMenuButton extends ImageButton {
    private final float[] drawableCenter = new float[2];

    /**
     * These are set after super reads the XML, so they override any matching layout attributes.
     */
    public HighlightableMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        setVisibility(View.VISIBLE);
        setEnabled(true);
    }
    @Override
    public boolean performClick() {
        // A false result means no listener ran and no click sound played, so the sound is played
        // here. This method always returns true.
        if (super.performClick()) {
            return true;
        }
        // No click listener handled the click, so play the click sound here.
        playSoundEffect(SoundEffectConstants.CLICK);
        return true;
    }
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setCanOpenPopup exists only from API 19.
            info.setCanOpenPopup(true);
        }
    }
    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = super.setFrame(left, top, right, bottom);

        // Set the hotspot bounds of the background drawable
        final Drawable d = getDrawable();
        final Drawable background = getBackground();
        if (d != null && background != null) {
            float[] pt = drawableCenter;
            pt[0] = d.getBounds().centerX();

            getImageMatrix().mapPoints(pt);
            // Recomputed on every frame change so the hotspot area always covers the full view.
            // Skipped when there is no image or no background.
            DrawableCompat.setHotspotBounds(background, 0, 0, getWidth(), getHeight());
        }
        return changed;
    }
}
