/*
 * Stores a username and password and, when called, runs signInAndSync with the first argument
 * false.
 */
package unnamed;

import java.util.concurrent.Callable;

public final class UpdateCredentialsCallable implements Callable {

	final String username;
	final String password;

	public UpdateCredentialsCallable(final String username, final String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public Object call() throws Exception {
		SignInManager.getInstance().signInAndSync(false, username, password);
		// Success
		return null;
	}
}
