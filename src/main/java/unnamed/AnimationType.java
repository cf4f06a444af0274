package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * The view animations the catalogue plays (entrance effects of a slide, attention effects on the
 * name, the price and the exit tip). Each builds a fresh animator for its target view.
 */
public enum AnimationType {

    FadeIn {
        @Override
        Animator createAnimator(final View target) {
            return ObjectAnimator.ofFloat(target, "alpha", 0f, 1f);
        }
    },

    FadeOut {
        @Override
        Animator createAnimator(final View target) {
            return ObjectAnimator.ofFloat(target, "alpha", 1f, 0f);
        }
    },

    /** Swings the view sideways a few times, fading out the swing. */
    Shake {
        @Override
        Animator createAnimator(final View target) {
            return ObjectAnimator.ofFloat(target, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0);
        }
    },

    /** Shrinks the view a little, then grows it while it wobbles. */
    Tada {
        @Override
        Animator createAnimator(final View target) {
            final AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(target, "scaleX", 1, 0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1),
                    ObjectAnimator.ofFloat(target, "scaleY", 1, 0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1),
                    ObjectAnimator.ofFloat(target, "rotation", 0, -3, -3, 3, -3, 3, -3, 3, -3, 0));
            return set;
        }
    },

    /** Enters from beyond the right edge of the screen, overshoots and settles. */
    BounceInRightCustom {
        @Override
        Animator createAnimator(final View target) {
            final int distance = Math.max(target.getRootView().getWidth(), target.getWidth() + target.getLeft());
            final AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(target, "translationX", distance, -30, 10, 0),
                    ObjectAnimator.ofFloat(target, "alpha", 0, 1, 1, 1));
            return set;
        }
    },

    /** Grows the view and back, anchored at its bottom right corner. */
    PulseCustomBigBottomRight {
        @Override
        Animator createAnimator(final View target) {
            target.setPivotX(target.getWidth());
            target.setPivotY(target.getHeight());
            final AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(target, "scaleX", 1, 1.25f, 1),
                    ObjectAnimator.ofFloat(target, "scaleY", 1, 1.25f, 1));
            return set;
        }
    };

    abstract Animator createAnimator(View target);
}
