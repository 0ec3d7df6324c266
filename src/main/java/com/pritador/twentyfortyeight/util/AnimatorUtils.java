package com.pritador.twentyfortyeight.util;

import android.animation.Animator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Stateless holder of tile animations; it cannot be instantiated.
 */
public final class AnimatorUtils {
    private AnimatorUtils() {
    }

    /**
     * Tension 1.5 lets a merged tile grow past scale 1 before settling back. Both interpolators
     * are shared by every animation started here.
     */
    private static final Interpolator overshootInterpolator = new OvershootInterpolator(1.5f);
    private static final Interpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();

    /**
     * Animates the creation of a new tile. The tile starts with a tiny scale factor
     * and grows up to its full size.
     *
     * @param view the view to be animated.
     * @param duration how long the animator will run for.
     * @param listener an animator listener whose onAnimationEnd() method will be called
     * when this animation completes.
     */
    public static void animateNewTile(View view, int duration, Animator.AnimatorListener listener) {
        // Each beginSection is matched by an endSection in the same method. The trace covers only
        // setting up the animation, not the frames it runs for.
        TraceCompat.beginSection(AnimatorUtils.class, "createNewTile");

        // Grow the tile from an almost "point" to a normal square.
        view.setScaleX(0.01f);
        // The scale is set before animate() so the animation runs from 0.01 up to 1.
        view.setScaleY(0.01f);
        // The 16 ms start delay is about one frame at 60 fps (1000 / 60 ≈ 16.7 ms).
        view.animate()
                .scaleX(1)
                .scaleY(1)
                .setStartDelay(16)
                .setDuration(duration)
                .setInterpolator(fastOutSlowInInterpolator)
                .setListener(listener);

        TraceCompat.endSection();
    }

    /**
     * Animates the shifting of a regular tile.
     *
     * @param view the view to be animated.
     * @param translationX the x-coordinate the view will reach at the end of its animation.
     * @param translationY the y-coordinate the view will reach at the end of its animation.
     * @param duration how long the animator will run for.
     */
    public static void animateShiftTile(View view, float translationX, float translationY,
            int duration) {
        // The listener is cleared below because each view has a single ViewPropertyAnimator. A
        // listener left from an earlier call would otherwise fire again when this shift ends.
        TraceCompat.beginSection(AnimatorUtils.class, "shiftTile");

        // Animate the movement of the numbered tile.
        view.animate()
                .x(translationX)
                .y(translationY)
                .setStartDelay(16)
                .setDuration(duration)
                .setInterpolator(fastOutSlowInInterpolator)
                .setListener(null);

        TraceCompat.endSection();
    }

    /**
     * Animates the shifting of a merged tile.
     *
     * @param view the view to be animated.
     * @param translationX the x-coordinate the view will reach at the end of its animation.
     * @param translationY the y-coordinate the view will reach at the end of its animation.
     * @param duration how long the animator will run for.
     * @param listener an animator listener whose onAnimationEnd() method will be called
     * when this animation completes.
     */
    public static void animateShiftMergeTile(View view, float translationX, float translationY,
            int duration, Animator.AnimatorListener listener) {
        TraceCompat.beginSection(AnimatorUtils.class, "shiftMergeTile");

        // Animate the movement of the canonical tile by updating the position properties.
        view.animate()
                .x(translationX)
                .y(translationY)
                .setStartDelay(16)
                .setDuration(duration)
                .setInterpolator(fastOutSlowInInterpolator)
                .setListener(listener);

        // Make sure the scale property is reset in case this view is
        // currently in the process of growing back.
        if (view.getScaleX() != 1) {
            // These calls go to the same animator as the move above, so the scale returns to 1
            // with the same duration and interpolator.
            view.animate().scaleX(1);
        }
        if (view.getScaleY() != 1) {
            view.animate().scaleY(1);
        }

        TraceCompat.endSection();
    }

    /**
     * Animates the creation of a merged tile. The tile starts with a tiny scale factor,
     * grows up until it's bigger than normal, then recedes back to its scale of 1.
     *
     * @param view the view to be animated.
     * @param duration how long the overshooting animator will run for.
     * @param delay how long to wait before the animation starts.
     * @param listener an animator listener whose onAnimationEnd() method will be called
     * when this animation completes.
     */
    public static void animateMergeTile(View view, int duration, int delay,
            Animator.AnimatorListener listener) {
        TraceCompat.beginSection(AnimatorUtils.class, "createMergeTile");

        // Grow the tile from an almost "point" to a normal square s.t. the view is overshot in the process.
        view.setScaleX(0.01f);
        view.setScaleY(0.01f);
        // One frame is added to the caller's delay; for example, a delay of 100 starts after 116
        // ms.
        view.animate()
                .scaleX(1)
                .scaleY(1)
                .setStartDelay(delay + 16)
                .setDuration(duration)
                .setInterpolator(overshootInterpolator)
                .setListener(listener);

        TraceCompat.endSection();
    }
}
