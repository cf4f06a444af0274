package unnamed;

/**
 * A pager page that loads an image: the pager asks it to reload its content for the current mode,
 * and to let go of its image when the pages are released.
 */
public interface ImageLoadCallback {

    /** Stops any pending load and shows the page again from its current state. */
    void reloadContent();

    /** Detaches from the image request and drops the displayed image. */
    void releaseResources();
}
