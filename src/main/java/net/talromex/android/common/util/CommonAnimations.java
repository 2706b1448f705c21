/*
 * Builds ready-to-start view animations with a caller-chosen duration. The fades run alpha between
 * fully transparent and fully opaque, and the four slide methods all go through the private slide
 * helper, passing start and end offsets measured in parent widths. toGone adds a listener to any
 * of these so the view leaves the layout once the animation has finished.
 */
package net.talromex.android.common.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Ready-made view animations. Durations are in milliseconds; slides move one parent width.
 */

public class CommonAnimations {

    public static Animation fadeIn(long duration) {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(duration);
        return animation;
    }

    public static Animation fadeOut(long duration) {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(duration);
        return animation;
    }

    public static Animation inFromLeft(long duration) {
        // An offset of -1 starts the view one parent width to the left of where it is laid out,
        // and 0 ends it at its own place.
        return slide(-1f, 0f, duration);
    }

    public static Animation inFromRight(long duration) {
        return slide(1f, 0f, duration);
    }

    public static Animation outToLeft(long duration) {
        return slide(0f, -1f, duration);
    }

    public static Animation outToRight(long duration) {
        return slide(0f, 1f, duration);
    }

    /**
     * Makes the view GONE when the animation ends and returns the same animation. This replaces any
     * listener already set on it.
     */
    public static Animation toGone(final View view, Animation animation) {
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE rather than INVISIBLE, so the view also stops taking space in its parent's
                // layout.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    private static Animation slide(float fromXDelta, float toXDelta, long duration) {
        // X offsets are fractions of the parent's width: with a 400 px parent, 1f starts the view
        // 400 px to the right. Both Y offsets are 0, so the view moves only horizontally.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, fromXDelta, Animation.RELATIVE_TO_PARENT, toXDelta,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(duration);
        return animation;
    }
}
