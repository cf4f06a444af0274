/*
 * Stores a username and password and, when called, runs signInAndSync with the first argument
 * true. This is the only credential callable shown that passes true.
 */
package unnamed;

import java.util.concurrent.Callable;

public final class ForceUpdateCredentialsCallable implements Callable {

	final String username;
	final String password;

	public ForceUpdateCredentialsCallable(final String username, final String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public Object call() throws Exception {
		SignInManager.getInstance().signInAndSync(true, username, password);
		return null;
	}
}
