/*
 * Abstract AppDelegate base that shares one log tag named after itself.
 */
package unnamed;

public abstract class BaseDelegate implements AppDelegate {

    protected static final String TAG = BaseDelegate.class.getSimpleName();

}
