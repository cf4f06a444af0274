package unnamed;

/**
 * The app's delegate handed to AppBootstrap.initialize (AppInstance, through BaseDelegate) and
 * read back with AppBootstrap.getDelegate().
 */
public interface AppDelegate {
}
