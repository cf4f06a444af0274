package unnamed;

import android.os.SystemClock;

/**
 * Times a user's visit to a screen (the business choice and sync screen): started when the screen
 * shows, ended when it is finished; the length is written to the log.
 */
public final class SessionTracker {

    private static final String TAG = SessionTracker.class.getSimpleName();
    private static SessionTracker instance;

    private long startedAt = -1;

    private SessionTracker() {
    }

    public static synchronized SessionTracker getInstance() {
        if (instance == null) {
            instance = new SessionTracker();
        }
        return instance;
    }

    /** A session already under way keeps its start. */
    public synchronized void startSession() {
        if (startedAt < 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void endSession() {
        if (startedAt >= 0) {
            Logger.logVerbose(TAG, "Session lasted " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
            startedAt = -1;
        }
    }
}
