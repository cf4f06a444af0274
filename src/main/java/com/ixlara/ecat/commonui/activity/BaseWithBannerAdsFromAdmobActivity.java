/*
 * The project's base activity, which the first commit's screens extend (so it is main code). Its
 * banner-ad members (initBannerAds, showBanner, hideBanner) are the STAND-IN for the AdMob banner:
 * no ad service is reached and no banner is shown. The rest is the screens' task, progress and
 * dialog handling of BaseAppCompatActivity.
 */
package com.ixlara.ecat.commonui.activity;

import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;

public abstract class BaseWithBannerAdsFromAdmobActivity extends BaseAppCompatActivity {

    /** Sets up the banner of the screen: there is none to load. */
    public void initBannerAds() {
    }

    /** Shows the banner when one is loaded: never in this build. */
    public void showBanner() {
    }

    /** Hides the banner (while syncing): there is none shown. */
    public void hideBanner() {
    }

    public void showToolbarProgress() {
        showProgressBar();
    }

    public void hideToolbarProgress() {
        hideProgressBar();
    }

    public void showBusyIndicator() {
        showProgressBar();
    }

    public void hideBusyIndicator() {
        hideProgressBar();
    }

    // Package-private: screens elsewhere declare their own hideSyncProgress.
    void hideSyncProgress() {
        hideProgressBar();
    }

    /**
     * Dismisses the dialogs the screen keeps open, so none is left attached to a paused window.
     * Screens holding dialogs override it and call super.
     */
    protected void releaseDialogs() {
    }

    @Override
    protected void onPause() {
        releaseDialogs();
        super.onPause();
    }

    /** Shows the toolbar's progress while a synchronisation runs (the bucketed catalogue). */
    void showSyncProgress() {
        showProgressBar();
    }
}
