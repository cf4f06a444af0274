/*
 * Signs out with performSignOut(false, true) and then kills this app's own process.
 */
package unnamed;

import android.os.Process;

import java.util.concurrent.Callable;

final class ProcessKillCallable implements Callable {

	@Override
	public Object call() throws Exception {
		SignInManager.performSignOut(false, true);
		Process.killProcess(Process.myPid());
		return null;
	}
}
