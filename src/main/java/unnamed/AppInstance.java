/*
 * Lazily creates one shared BaseDelegate subclass instance on the first getInstance call.
 */
package unnamed;

public final class AppInstance extends BaseDelegate {
    private static AppInstance instance;

    private AppInstance() {
    }

    public static AppInstance getInstance()
    {
        if (instance == null) {
            instance = new AppInstance();
        }
        return instance;
    }
}
