package unnamed;

/**
 * The foreground session of the staff screens and the account subscription that sync depends
 * on. Distinct from AppSession, which holds the device and the data reset. The screens report
 * their lifecycle here; nothing in this build reads it back, so those hooks keep no state.
 */
public final class AppSession2 {

    private static AppSession2 instance;

    private final Subscription subscription = new Subscription();

    private AppSession2() {
    }

    public static synchronized AppSession2 getInstance() {
        if (instance == null) {
            instance = new AppSession2();
        }
        return instance;
    }

    /** The account subscription; sync is allowed only while it is valid. */
    public Subscription getSubscription() {
        return subscription;
    }

    public void start() {
    }

    public void stop() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void suspend() {
    }

    public void markActive() {
    }

    public void markInactive() {
    }

    public void refresh() {
    }

    public void refreshSession() {
    }

    public void onUserInteraction() {
    }

    public void touchSession() {
    }

    /** The signed-in account: valid while it is active on the server. */
    public static final class Subscription {
        public boolean isValid() {
            return SignInManager.isActive();
        }
    }
}
