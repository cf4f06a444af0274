/*
 * Positive action of LogoutWarningCallable's data-loss dialog: it signs out with false after the
 * user accepted that local data will be lost.
 */
package unnamed;

import java.util.concurrent.Callable;

final class DiscardDataConfirmCallable implements Callable {

	final LogoutWarningCallable outer;

	DiscardDataConfirmCallable(final LogoutWarningCallable LogoutWarningCallable$this) {
		this.outer = LogoutWarningCallable$this;
	}

	@Override
	public Object call() throws Exception {
		SignInManager.getInstance().signOut(false);
		return null;
	}

}
