/*
 * Runs after the password has been accepted again: it restarts the app with the stored activity,
 * then queues a CloseAccountTask on SignInManager's queue.
 */
package unnamed;

import java.util.concurrent.Callable;

final class ResetSessionCallable implements Callable {

	final SignInRequiredCallable outer;

	ResetSessionCallable(final SignInRequiredCallable SignInRequiredCallable$this) {
		this.outer = SignInRequiredCallable$this;
	}

	@Override
	public Object call() throws Exception {
		AppContext.getCallbacks().restartWith(outer.activity);
		// Reset
		final SignInManager signInManager = SignInManager.getInstance();
		// The queue is created on first use, so later resets reuse the same one.
		if (signInManager.queue == null) {
			signInManager.queue = new CancellableTask(null);
		}
		signInManager.queue.execute(new CloseAccountTask(signInManager));
		// Success
		return null;
	}
}
