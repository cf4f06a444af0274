/*
 * Holds one process-wide instance slot, which clearInstance resets to null. retryLimit is 3 in
 * debug builds and 30 otherwise.
 */
package unnamed;

public final class SessionCache {

    private static SessionCache instance = null;
    private static int retryLimit = AppInitializer.getAppConfig().isDebugEnabled() ? 3 : 30;

    public static synchronized void clearInstance() {
        instance = null;
    }

}
