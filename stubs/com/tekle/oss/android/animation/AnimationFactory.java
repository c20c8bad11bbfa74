// Stand-in for the AnimationFactory view-flip helper: flips a ViewFlipper to its next child by
// squeezing the old child to nothing on x and widening the new one.
package com.tekle.oss.android.animation;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ViewFlipper;

public class AnimationFactory {

    private static final long HALF_FLIP_MS = 150;

    public enum FlipDirection { LEFT_RIGHT }

    public static void flipTransition(ViewFlipper flipper, FlipDirection direction) {
        Animation out = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        out.setDuration(HALF_FLIP_MS);
        out.setInterpolator(new AccelerateInterpolator());
        Animation in = new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        in.setDuration(HALF_FLIP_MS);
        in.setStartOffset(HALF_FLIP_MS);
        in.setInterpolator(new DecelerateInterpolator());
        flipper.setOutAnimation(out);
        flipper.setInAnimation(in);
        flipper.showNext();
    }
}
