/*
 * The no choice in LogoutCallable's pending-changes prompt. It asks the user to accept losing all
 * local data; accepting signs out, and cancelling does nothing.
 */
package unnamed;

import java.util.concurrent.Callable;

final class LogoutWarningCallable implements Callable {

	final LogoutCallable outer;

	LogoutWarningCallable(final LogoutCallable LogoutCallable$this) {
		this.outer = LogoutCallable$this;
	}

	@Override
	public Object call() throws Exception {
		DialogHelper.showConfirmDialog(outer.activity,
				outer.activity.getString(R.string.all_local_data_will_be_lost),
				outer.activity.getString(R.string.warning),
				true, new DiscardDataConfirmCallable(LogoutWarningCallable.this),
				new DiscardDataCancelCallable(LogoutWarningCallable.this));
		return null;
	}

}
