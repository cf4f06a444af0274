/*
 * STAND-IN for the app-open ads start-up (an ad network SDK that shows a full-screen ad when the
 * app opens). No ad service is reached and no ad is shown, so the screens that call it run as
 * they would when there is no ad to show.
 */
package unnamed;

import android.content.Context;

public final class AppOpenAdsStartupManager {

    private static AppOpenAdsStartupManager instance;

    private AppOpenAdsStartupManager() {
    }

    public static synchronized AppOpenAdsStartupManager getInstance() {
        if (instance == null) {
            instance = new AppOpenAdsStartupManager();
        }
        return instance;
    }

    /** Nothing to load: there is never an ad to show. */
    public static void performAdsInitialization(Context context) {
        getInstance();
    }
}
