/*
 * The yes choice in LogoutCallable's pending-changes prompt: it signs out with true, unlike the
 * false used on the other logout paths.
 */
package unnamed;

import java.util.concurrent.Callable;

final class LogoutConfirmedCallable implements Callable {

	final LogoutCallable outer;

	LogoutConfirmedCallable(final LogoutCallable LogoutCallable$this) {
		this.outer = LogoutCallable$this;
	}

	@Override
	public Object call() throws Exception {
		SignInManager.getInstance().signOut(true);
		return null;
	}

}
