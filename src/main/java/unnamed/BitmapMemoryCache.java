package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Processed images: in memory (an LRU cache bounded to an eighth of the heap, by bitmap bytes)
 * and on disk, as JPEG files under the given file names in the app's private files.
 */
public final class BitmapMemoryCache {

    public static final String TAG = BitmapMemoryCache.class.getSimpleName();

    /** Marks an image known to be missing; it holds no bitmap. */
    public static final BitmapWrapperDrawable NULL_ENTRY = new BitmapWrapperDrawable(null);

    private static BitmapMemoryCache instance;

    public final LruCache<String, BitmapWrapperDrawable> cache;

    private BitmapMemoryCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, BitmapWrapperDrawable>(maxKb) {
            @Override
            protected int sizeOf(String key, BitmapWrapperDrawable value) {
                return value.bitmap == null ? 1 : Math.max(1, value.bitmap.getByteCount() / 1024);
            }
        };
    }

    public static synchronized BitmapMemoryCache getInstance() {
        if (instance == null) {
            instance = new BitmapMemoryCache();
        }
        return instance;
    }

    public void putBitmap(String fileName, Bitmap bitmap) {
        if (fileName != null && bitmap != null) {
            cache.put(fileName, new BitmapWrapperDrawable(bitmap));
        }
    }

    public void removeBitmap(String fileName) {
        if (fileName != null) {
            cache.remove(fileName);
        }
    }

    private static File fileOf(String fileName) {
        return AppInitializer.getApplication().getFileStreamPath(fileName);
    }

    public static boolean fileExists(String fileName) {
        return fileName != null && fileOf(fileName).exists();
    }

    /** The bitmap stored under the file name, or null when there is none or it cannot be read. */
    public static Bitmap loadBitmap(String fileName) {
        if (!fileExists(fileName)) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(fileOf(fileName));
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Logger.logError(TAG, e);
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /** Writes the bitmap under the file name, replacing what was there. */
    public static void saveBitmap(String fileName, Bitmap bitmap) {
        if (fileName == null || bitmap == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileOf(fileName));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Logger.logError(TAG, e);
        } finally {
            IoUtils.closeQuietly(out);
        }
    }
}
