package unnamed;

import android.graphics.Bitmap;

import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.image.ResourceFromEntityImage;

import java.util.concurrent.Callable;

/**
 * Caches the images of the catalog ahead of use: requests every stored entity image through the
 * ImageManager and counts the downloads asked for and those that succeeded. The callback is
 * called after each finished download so a screen can show the progress.
 */
public final class ImageDownloadTracker {

    private static final String TAG = ImageDownloadTracker.class.getSimpleName();

    private static ImageDownloadTracker instance;

    private int totalDownloads;
    private int successfulDownloads;
    private Callable<?> callback;

    private ImageDownloadTracker() {
    }

    public static synchronized ImageDownloadTracker getInstance() {
        if (instance == null) {
            instance = new ImageDownloadTracker();
        }
        return instance;
    }

    public synchronized void reset() {
        totalDownloads = 0;
        successfulDownloads = 0;
    }

    public synchronized void setCallback(Callable<?> callback) {
        this.callback = callback;
    }

    public synchronized int getTotalDownloads() {
        return totalDownloads;
    }

    public synchronized int getSuccessfulDownloads() {
        return successfulDownloads;
    }

    /** Starts the download of every entity image that is not cached yet. */
    public void downloadImages(Callable<?> callback) {
        setCallback(callback);
        reset();
        for (EntityImage entityImage : EntityRepository.getAll(EntityImage.class)) {
            ResourceFromEntityImage resource = new ResourceFromEntityImage(entityImage, EntityImage.ServerImageType.CROPPED);
            if (resource.getTitle() == null) {
                continue;
            }
            synchronized (this) {
                totalDownloads++;
            }
            ImageManager.getInstance().request(resource, new ImageRequest.RequestListener() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    synchronized (ImageDownloadTracker.this) {
                        successfulDownloads++;
                    }
                    notifyProgress();
                }

                @Override
                public void onError() {
                    notifyProgress();
                }

                @Override
                public void onCancel() {
                    notifyProgress();
                }
            }).start(AppInitializer.getApplication());
        }
        notifyProgress();
    }

    private void notifyProgress() {
        Callable<?> current;
        synchronized (this) {
            current = callback;
        }
        if (current != null) {
            try {
                current.call();
            } catch (Exception e) {
                Logger.logError(TAG, e);
            }
        }
    }
}
