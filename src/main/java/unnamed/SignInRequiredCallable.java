package unnamed;

import android.app.Activity;

import java.util.concurrent.Callable;

/**
 * Returns as soon as the password dialog is shown. ResetSessionCallable is passed as that dialog's
 * onSuccess, so it runs once the password was accepted.
 */
public final class SignInRequiredCallable implements Callable {

	final Activity activity;

	public SignInRequiredCallable(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public Object call() throws Exception {
		// Show sign-in dialog
		AccountActions.showPasswordDialog(activity, new ResetSessionCallable(SignInRequiredCallable.this));
		// Success
		return null;
	}
}
