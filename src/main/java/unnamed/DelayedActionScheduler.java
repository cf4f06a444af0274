/*
 * A process-wide singleton that keeps at most one pending Runnable on a Handler. Scheduling a new
 * action first removes the previous one, and reschedule reposts the last action with the last
 * delay.
 */
package unnamed;

import android.os.Handler;

public class DelayedActionScheduler {

    private static final String TAG = DelayedActionScheduler.class.getSimpleName();

    private static DelayedActionScheduler instance;
    private Handler handler;
    private Runnable pendingAction;
    private int delayMillis = 0;

    private DelayedActionScheduler() {
    }

    public static synchronized DelayedActionScheduler getInstance() {
        if (instance == null) {
            instance = new DelayedActionScheduler();
        }
        return instance;
    }

    public synchronized final void schedule(int delayMillis, Runnable action) {
        if (handler == null) {
            // Handler() binds to the calling thread's Looper, so the first schedule call must come
            // from a thread that has one.
            handler = new Handler();
        }
        this.delayMillis = delayMillis;
        // Unschedule any existing action that hasn't been executed yet, then schedule the given action.
        if (pendingAction != null) {
            handler.removeCallbacks(pendingAction);
        }
        // The reference is kept after the action runs, so reschedule can post it again; passing
        // null only clears it.
        pendingAction = action;
        if (pendingAction != null) {
            handler.postDelayed(pendingAction, delayMillis);
        }
    }

    public synchronized final void reschedule() {
        schedule(delayMillis, pendingAction);
    }

    public synchronized final void cancel() {
        if (pendingAction != null) {
            handler.removeCallbacks(pendingAction);
        }
        pendingAction = null;
    }
}
