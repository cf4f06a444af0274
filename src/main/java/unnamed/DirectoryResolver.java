package unnamed;

import java.io.File;

/**
 * This is used to encapsulate the different locations where the app stores pictures for each
 * Android version.
 *
 */
abstract class DirectoryResolver {

    /**
     * Maps a relative path to a file in the pictures location.
     */
    public abstract File resolve(String path);

}
