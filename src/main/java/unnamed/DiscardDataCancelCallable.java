/*
 * Negative action of LogoutWarningCallable's data-loss dialog: it returns null, which leaves the
 * user signed in.
 */
package unnamed;

import java.util.concurrent.Callable;

final class DiscardDataCancelCallable implements Callable {

	final LogoutWarningCallable outer;

	DiscardDataCancelCallable(final LogoutWarningCallable LogoutWarningCallable$this) {
		this.outer = LogoutWarningCallable$this;
	}

	@Override
	public Object call() throws Exception {
		return null;
	}

}
