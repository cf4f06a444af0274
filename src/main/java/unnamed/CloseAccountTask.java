/*
 * Callable wrapper that runs SignInManager's account-closing flow on whatever thread executes it,
 * drops its boolean result and returns null.
 */
package unnamed;

import java.util.concurrent.Callable;

public final class CloseAccountTask implements Callable<Object> {
    final SignInManager owner;

    public CloseAccountTask(SignInManager owner) {
        this.owner = owner;
    }

    @Override
    public final Object call() throws Exception {
        SignInManager.closeAccount();
        return null;
    }
}
