/*
 * Negative action of ClearDataLogoutCallable's data-loss dialog: it does nothing and returns null,
 * so cancelling leaves everything as it was.
 */
package unnamed;

import java.util.concurrent.Callable;

final class ClearDataCancelCallable implements Callable {

	final ClearDataLogoutCallable outer;

	ClearDataCancelCallable(final ClearDataLogoutCallable ClearDataLogoutCallable$this) {
		this.outer = ClearDataLogoutCallable$this;
	}

	@Override
	public Object call() throws Exception {
		return null;
	}
}
