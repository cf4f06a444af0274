/*
 * Runs the enclosing ExitCallable's callback on the SyncedTask's background thread; a null
 * callback makes the call do nothing.
 */
package unnamed;

import java.util.concurrent.Callable;

final class ExitCallbackCallable implements Callable {
    final ExitCallable outer;

    ExitCallbackCallable(ExitCallable outer) {
        this.outer = outer;
    }

    public Object call() throws Exception {
        if (outer.callback != null) {
            outer.callback.call();
        }
        return null;
    }
}
