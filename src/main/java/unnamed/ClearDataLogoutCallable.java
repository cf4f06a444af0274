/*
 * Holds a username and password and, when called, shows a warning that all local data will be
 * lost. Only the confirm choice goes on to ClearDataConfirmCallable, which signs in and syncs with
 * these credentials. Cancelling runs a no-op. call() returns right after showing the dialog.
 */
package unnamed;

import android.app.Activity;

import java.util.concurrent.Callable;

public final class ClearDataLogoutCallable implements Callable {

	/**
	 * Package-private so the confirm callable can read the credentials.
	 */
	final String username;
	final String password;
	final Activity activity;

	public ClearDataLogoutCallable(final Activity activity, final String username, final String password) {
		this.activity = activity;
		this.username = username;
		this.password = password;
	}

	@Override
	public Object call() throws Exception {
		// Confirm
		DialogHelper.showConfirmDialog(activity,
				activity.getString(R.string.all_local_data_will_be_lost),
				activity.getString(R.string.warning),
				true, new ClearDataConfirmCallable(ClearDataLogoutCallable.this),
				new ClearDataCancelCallable(ClearDataLogoutCallable.this));
		return null;
	}
}
