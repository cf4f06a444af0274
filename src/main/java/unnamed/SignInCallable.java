/*
 * Signs in with a username and password for the progress task. A message returned by the session
 * is shown as an error but does not fail the sign-in. Any exception first runs the optional
 * onFailure hook and is then rethrown unchanged, so the task still sees the failure.
 */
package unnamed;

import android.text.TextUtils;

import java.util.concurrent.Callable;

import unnamed.ServerApi.SessionInfo;

final class SignInCallable implements Callable {

	final String username;
	final String password;
	final Callable onFailure;

	SignInCallable(final String username, final String password, final Callable onFailure) {
		this.username = username;
		this.password = password;
		this.onFailure = onFailure;
	}

	@Override
	public Object call() throws Exception {
		// Returns null on success; failures reach the caller only as exceptions.
		return SignInCallable.this.doSignIn();
	}

	private Integer doSignIn() throws Exception {
		try {
			final SessionInfo session = SignInManager.authenticate(username, password);
			if (!TextUtils.isEmpty(session.message)) {
				NotificationHelper.showError(new Throwable(session.message));
			}
		} catch (final Exception e) {
			// Report the failed attempt before rethrowing
			if (onFailure != null) {
				// Runs before the rethrow. If the hook itself throws, that exception replaces the
				// original one.
				onFailure.call();
			}
			throw e;
		}
		return null;
	}
}
