/*
 * Positive-button listener with the same body as NegativeCallableListener: it runs the callable
 * and logs whatever that throws, and the AlertDialog closes itself afterwards.
 */
package unnamed;

import android.content.DialogInterface;

import java.util.concurrent.Callable;

final class PositiveCallableListener implements DialogInterface.OnClickListener {
    final Callable callable;

    PositiveCallableListener(Callable callable) {
        this.callable = callable;
    }

    public void onClick(DialogInterface dialog, int which) {
        try {
            callable.call();
        } catch (Exception e) {
            Logger.logError(DialogHelper.logTag, e);
        }
    }
}
