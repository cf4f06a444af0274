/*
 * Runs repeating animations on views and then, after the last repeat, fades the view out and hides
 * it. Membership in a shared list of view hash codes marks a view as fading. startFading adds the
 * view, each animation's end checks membership before scheduling the next step, and stopFading
 * removes the view so the chain ends at the next check.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages repeated fade animations on views.
 * 
 */
public final class ViewFadeManager {

	/** Singleton instance. */
	private static ViewFadeManager instance;

	/**
	 * Holds each view's hashCode at most once, because startFading checks before adding.
	 */
	private List<Integer> visibleViewHashes;

	/**
	 * Default constructor.
	 */
	private ViewFadeManager() {
		this.visibleViewHashes = new ArrayList<Integer>();
	}

	/**
	 * Returns the sole instance of {@code ViewFadeManager}.
	 * 
	 * @return the desired instance of {@code ViewFadeManager}.
	 */
	public synchronized static ViewFadeManager getInstance() {
		if (instance == null) {
			instance = new ViewFadeManager();
		}
		return instance;
	}

	public final void startFading(final AnimationType animationType, final int duration, final int repeats, final View view) {
		if (!this.visibleViewHashes.contains(view.hashCode())) {
			this.visibleViewHashes.add(view.hashCode());
		}
		// Steps are 5000 ms apart. Example: repeats 2 plays the animation, waits 5000 ms, plays it
		// with 1 left, waits again, and at 0 fades out over 1500 ms and hides the view.
		this.fadeStep(animationType, duration, 5000, repeats, view);
	}

	private void fadeStep(final AnimationType animationType, final int duration, final int delay, final int repeats, final View view) {
		// At zero, the 1500 ms fade-out ends with GONE. This branch does not check membership.
		if (repeats == 0) {
			final AnimationHelper.AnimationBuilder fadeOut = AnimationHelper.with(AnimationType.FadeOut);
			fadeOut.duration = 1500L;
			fadeOut.onEnd(new AnimationHelper.AnimationListener() {
				@Override
				public void onAnimationEvent() {
					view.setVisibility(View.GONE);
				}
			}).playOn(view);
		}
		else if (this.isFading(view)) {
			final AnimationHelper.AnimationBuilder animation = AnimationHelper.with(animationType);
			animation.duration = duration;
			animation.onEnd(new AnimationHelper.AnimationListener() {
				@Override
				public void onAnimationEvent() {
					// Checked again when the animation ends, so stopFading takes effect after the
					// current animation finishes.
					if (isFading(view)) {
						view.postDelayed(new Runnable() {
							@Override
							public void run() {
								// A negative count never reaches zero, so the animation repeats
								// until stopFading.
								if (repeats < 0) {
									fadeStep(animationType, duration, delay, repeats, view);
								}
								else if (repeats > 0) {
									fadeStep(animationType, duration, delay, repeats - 1, view);
								}
							}
						}, delay);
					}
				}
			}).playOn(view);
		}
	}

	/**
	 * Starts fading the view after the delay, each animation lasting 700 ms.
	 */
	public final void fadeView(final View view, final AnimationType animationType, final int repeats, final int delay) {
		view.postDelayed(new ViewFadeRunnable(this, animationType, repeats, view), delay);
	}

	public final void stopFading(final View view) {
		if (this.visibleViewHashes.contains(view.hashCode())) {
			// The Integer cast selects remove(Object), so the hash value is removed rather than
			// the element at that index.
			this.visibleViewHashes.remove((Integer)view.hashCode());
		}
	}

	final boolean isFading(final View view) {
		return this.visibleViewHashes.contains(view.hashCode());
	}
}
