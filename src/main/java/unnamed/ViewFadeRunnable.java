/*
 * Posted by ViewFadeManager.fadeView after its delay. It starts the fade chain with a fixed 700 ms
 * animation duration and the stored repeat count.
 */
package unnamed;

import android.view.View;

public final class ViewFadeRunnable implements Runnable {

	final ViewFadeManager manager;
	final AnimationType animationType;
	final int repeats;
	final View view;

	public ViewFadeRunnable(ViewFadeManager ImageFadeManager, final AnimationType animationType, final int repeats,
			final View view) {
		this.manager = ImageFadeManager;
		this.animationType = animationType;
		this.repeats = repeats;
		this.view = view;
	}

	@Override
	public void run() {
		manager.startFading(animationType, 700, repeats, view);
	}
}
