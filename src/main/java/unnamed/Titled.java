package unnamed;

/**
 * A value that has a title shown to the user: the id of its string resource.
 */
public interface Titled {
    int getTitleResId();
}
