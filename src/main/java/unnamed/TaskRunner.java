/*
 * Single-method contract for running a Callable that yields an Integer.
 */
package unnamed;

import java.util.concurrent.Callable;

public interface TaskRunner {
	
	void execute(final Callable<Integer> task);

}
