package unnamed;

/**
 * Base of the classes that tell the user about account state (see LicenseNotifier); it holds no
 * shared state or behaviour in this build.
 */
public abstract class BaseNotifier {
}
