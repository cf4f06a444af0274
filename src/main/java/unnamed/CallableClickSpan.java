/*
 * Text span that runs its stored Callable when clicked, logging any exception instead of letting
 * it propagate.
 */
package unnamed;

import android.text.style.ClickableSpan;
import android.view.View;

import java.util.concurrent.Callable;

/**
 * Runs a Callable when the spanned text is clicked.
 */
final class CallableClickSpan extends ClickableSpan {
    final Callable callable;

    CallableClickSpan(Callable callable) {
        this.callable = callable;
    }

    @Override
    public void onClick(View view) {
        // A null callable makes the click do nothing.
        if (callable != null) {
            try {
                callable.call();
            } catch (Exception e) {
                Logger.logWarn(UiUtil.TAG, e);
            }
        }
    }
}
