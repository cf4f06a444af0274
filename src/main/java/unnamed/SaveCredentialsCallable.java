/*
 * Stores a username and password and, when called, runs SignInManager's signIn with them. It does
 * not sync and returns null.
 */
package unnamed;

import java.util.concurrent.Callable;

public final class SaveCredentialsCallable implements Callable {

	final String username;
	final String password;

	public SaveCredentialsCallable(final String username, final String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public Object call() throws Exception {
		SignInManager.getInstance().signIn(username, password);
		// Success
		return null;
	}
}
