package unnamed;

/**
 * A screen whose list can be reloaded from outside, e.g. by a dialog that changed an order or by a
 * row's action. reload asks for the data to be queried again, not only redrawn.
 */
public interface FolderListener {
    void refresh(boolean reload);
}
