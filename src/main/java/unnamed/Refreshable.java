package unnamed;

/**
 * A screen that redraws its content when a fragment or dialog over it has changed the data it
 * shows (e.g. the cart after checkout).
 */
public interface Refreshable {
    void refresh();
}
