package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Plays an {@link AnimationType} on a view, with an optional action when it starts and when it
 * ends: {@code AnimationHelper.with(type)}, set {@code duration}, then {@code playOn(view)}.
 */
public final class AnimationHelper {

    private AnimationHelper() {
    }

    public static AnimationBuilder with(final AnimationType type) {
        return new AnimationBuilder(type);
    }

    /** An action run at one moment of an animation. */
    public interface AnimationListener {
        void onAnimationEvent();
    }

    public static final class AnimationBuilder {

        private final AnimationType type;
        private AnimationListener startListener;
        private AnimationListener endListener;
        /** Length of the whole animation in milliseconds. */
        public long duration = 1000L;

        AnimationBuilder(final AnimationType type) {
            this.type = type;
        }

        public AnimationBuilder onStart(final AnimationListener listener) {
            this.startListener = listener;
            return this;
        }

        public AnimationBuilder onEnd(final AnimationListener listener) {
            this.endListener = listener;
            return this;
        }

        /** Starts the animation on the view and returns it, so it can be cancelled. */
        public Animator playOn(final View view) {
            final Animator animator = type.createAnimator(view);
            animator.setDuration(duration);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(final Animator animation) {
                    if (startListener != null) {
                        startListener.onAnimationEvent();
                    }
                }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    if (endListener != null) {
                        endListener.onAnimationEvent();
                    }
                }
            });
            animator.start();
            return animator;
        }
    }
}
