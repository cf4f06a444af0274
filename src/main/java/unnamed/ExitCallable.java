/*
 * Runs confirmExit's exit step: call starts a SyncedTask that shows the exiting message and runs
 * callback through ExitCallbackCallable while holding the sync state lock.
 */
package unnamed;

import android.support.v7.app.AppCompatActivity;

import java.util.concurrent.Callable;

final class ExitCallable implements Callable {
    final AppCompatActivity activity;
    final Callable callback;

    ExitCallable(AppCompatActivity activity, Callable callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public Object call() throws Exception {
        new DialogHelper.SyncedTask(activity,
                R.string.exiting, null,
                new ExitCallbackCallable(this),
                null).execute();
        return null;
    }
}
