package unnamed;

/**
 * Base of the app's static helpers.
 */
public class BaseHelper {
}
