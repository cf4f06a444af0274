/*
 * Writes a bitmap as a JPEG to one fixed file on external storage and returns a URI for it, or
 * null when storage permissions must first be requested. Every call overwrites the same file, so
 * any URI returned earlier then points at the newest image.
 */
package unnamed;

import android.Manifest.permission;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;

/** Utility class that can cache a bitmap and return an associated URI. */
public class ImageCacheHelper {

    private static final String TAG = ImageCacheHelper.class.getSimpleName();
    
    public static Uri saveBitmapToCache(Activity context, Bitmap bitmap) throws Exception {
        Uri cacheUri = null;
        // Request permission for Android 4.1+
        if (Build.VERSION.SDK_INT >= 16) {
            // If either permission is missing, both are requested with request code 2 and null is
            // returned at once; nothing is saved, so the caller must retry after the user answers.
            if (ContextCompat.checkSelfPermission(context, permission.READ_EXTERNAL_STORAGE) 
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context, new String[]{
                            permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE},
                        2);
                return cacheUri;
            }
            if (ContextCompat.checkSelfPermission(context, permission.WRITE_EXTERNAL_STORAGE) 
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context, new String[]{
                            permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE},
                        2);
                return cacheUri;
            }
        }
        // Save bitmap
        FileOutputStream fos = null;
        File file = null;
        File dir = null;
        try {
            dir = new File(Environment.getExternalStorageDirectory(), "ecatalog/cache");
            // The .nomedia marker is created only together with the directory, so a directory that
            // already exists is not given one.
            if (!dir.exists()) {
                dir.mkdirs();
                // Prevent images from showing up in the gallery
                File nomedia = new File(dir, ".nomedia");
                nomedia.createNewFile();
            }
            file = new File(dir, "content.jpg");
            fos = new FileOutputStream(file);
            // Quality 90 out of 100; the stream is closed in finally even if compress throws, and
            // any exception reaches the caller.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } finally {
            IoUtils.closeQuietly(fos);
        }
        // Reached only after a successful write, because an exception inside the try skips this
        // line.
        cacheUri = ImageCacheHelper.getUriForFile(file);
        return cacheUri;
    }
    
    
    /** Returns the URI for the specified file. */
    public static Uri getUriForFile(File file) {
        return FileUris.getUriForFile(AppInitializer.getApplication(), file);
    }
    
}
