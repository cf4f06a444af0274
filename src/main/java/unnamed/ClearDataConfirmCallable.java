/*
 * Positive action of ClearDataLogoutCallable's data-loss dialog: it runs signInAndSync with the
 * outer callable's stored username and password.
 */
package unnamed;

import java.util.concurrent.Callable;

final class ClearDataConfirmCallable implements Callable {

	final ClearDataLogoutCallable outer;

	ClearDataConfirmCallable(final ClearDataLogoutCallable ClearDataLogoutCallable$this) {
		this.outer = ClearDataLogoutCallable$this;
	}

	@Override
	public Object call() throws Exception {
		SignInManager.getInstance().signInAndSync(false, outer.username, outer.password);
		return null;
	}
}
