/*
 * Decides whether a refresh is due: the state is stale once the time since lastRefresh exceeds
 * retryCount × 180 s × 1.5. With retryCount 0 it is stale after any elapsed time; with retryCount
 * 2 it is stale after 540 s.
 */
package unnamed;

import org.joda.time.DateTime;

public final class RefreshThrottle {
    public int retryCount = 0;
    private int intervalMs = 180 * 1000;
    private float backoffFactor = 1.5f;
    public DateTime lastRefresh = TrueTimeHelper.now();

    public RefreshThrottle() {
        this.retryCount = 0;
    }

    public final boolean isStale() {
        DateTime now = TrueTimeHelper.now();
        long delayedMillis = (long) ((float) retryCount * intervalMs * backoffFactor);
        boolean isStale = now.getMillis() > (lastRefresh.getMillis() + delayedMillis);
        return isStale;
    }
}
