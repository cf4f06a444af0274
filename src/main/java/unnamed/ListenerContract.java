/*
 * Callbacks GridProductAdapter uses: onBind once at construction, and isLargeImageMode on each
 * cell bind.
 */
package unnamed;

public interface ListenerContract {
    boolean isLargeImageMode();

    void onBind();
}
