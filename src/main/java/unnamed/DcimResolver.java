/*
 * Resolves a path to a file inside a dcim folder at the root of external storage.
 */
package unnamed;

import android.os.Environment;

import java.io.File;

public final class DcimResolver extends DirectoryResolver {

    @Override
    public final File resolve(String path) {
        return new File(Environment.getExternalStorageDirectory() + "/dcim/" + path);
    }

}
