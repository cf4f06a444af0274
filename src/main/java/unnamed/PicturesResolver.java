/*
 * Resolves a path inside the shared public Pictures directory of external storage, using a call
 * available from API level 8.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Environment;

import java.io.File;

public final class PicturesResolver extends DirectoryResolver {

    @TargetApi(8)
    @Override
    public final File resolve(String path) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), path);
    }

}
