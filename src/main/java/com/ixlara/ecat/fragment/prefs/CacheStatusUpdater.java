/*
 * Runnable, run on the Handler's thread, that rewrites the caching-images preference summary from
 * the download tracker's counts, using the activity and preference refs held by the owning
 * CacheStatusCallable.
 */
package com.ixlara.ecat.fragment.prefs;

import unnamed.R;
import unnamed.ImageDownloadTracker;

final class CacheStatusUpdater implements Runnable {
    final CacheStatusCallable owner;

    CacheStatusUpdater(CacheStatusCallable cacheStatusCallable) {
        this.owner = cacheStatusCallable;
    }

    @Override
    public void run() {
        String cachingImagesStatus;
        // Zero outstanding downloads means everything is cached; otherwise, for example 7
        // successful of 10 total, the summary is the caching text followed by " (7/10)".
        if(ImageDownloadTracker.getInstance().getTotalDownloads() - ImageDownloadTracker.getInstance().getSuccessfulDownloads() == 0) {
            cachingImagesStatus = owner.activity.getString(R.string.all_images_are_cached);
        } else {
            cachingImagesStatus = owner.activity.getString(R.string.caching_images) + " (" + String.valueOf(ImageDownloadTracker.getInstance().getSuccessfulDownloads()) + "/" + String.valueOf(ImageDownloadTracker.getInstance().getTotalDownloads()) + ")";
        }
        owner.refs.cachingImagesPref.setSummary(cachingImagesStatus);
    }
}
