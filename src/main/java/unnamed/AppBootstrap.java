/*
 * Runs one-time process-wide setup. initialize stores config and callbacks in AppContext and keeps
 * the delegate in a static field. It also installs a repository listener that alerts the user when
 * the server creates or changes an order. The static getters read either that field or
 * AppInitializer's config, so getDelegate returns null until initialize has run.
 */
package unnamed;

import com.ixlara.ecat.core.data.domainentities.EditableEntity;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.md.core.MDApplication;

import unnamed.NotificationHelper.NotificationType;

public class AppBootstrap {

    /**
     * Read and set only inside the synchronized initialize, so repeated or concurrent calls set up
     * exactly once. Later calls are ignored, even with a different delegate or config.
     */
    private static boolean initialized = false;

    private static AppDelegate delegate;

    private static final String TAG = AppBootstrap.class.getSimpleName();

    public static synchronized void initialize(final MDApplication context,
                                               final AppConfig appConfig, final AppCallbacks callbacks, final AppDelegate delegate) {
        if (!initialized) {
            initialized = true;

            AppContext.init(context, appConfig, callbacks);
            AppBootstrap.delegate = delegate;

            // Notify about orders created or changed on the server
            EntityRepository.getInstance().listener = new EntityRepository.EntityListener() {
                @Override
                public void onCreated(final EditableEntity entity) {
                    // Only Order entities raise an alert, and only when the user has SHOW_ORDERS;
                    // any other entity, or a user without the privilege, is silently skipped. The
                    // tax value and the getSummary(false) text feed the notification together with
                    // the order itself.
                    if (AccessControl.hasPrivilege(UserPrivileges.Privilege.SHOW_ORDERS) && entity instanceof Order) {
                        final int taxValue = OrderDialogs.getOrderTaxValue((Order) entity);
                        final String shortDescription = OrderWrapperFactory.create(
                                (Order) entity).getSummary(
                                false);
                        ErrorHandler.showNotification(NotificationType.NEW_ORDER_FROM_SERVER,
                                taxValue, shortDescription, null, (Order) entity);
                        UiUtil.playSound(SoundManager.SoundEffect.NEW_ORDER_FROM_SERVER);
                        // Created orders pass 140L to vibrate2 and updated ones pass 70L, so the
                        // two events also differ here, not only in notification type and sound.
                        UiUtil.vibrate2(140L);
                    }
                }

                @Override
                public void onUpdated(final EditableEntity entity) {
                    // Same privilege and type filter as onCreated, but with the
                    // MODIFIED_ORDER_FROM_SERVER notification and sound.
                    if (AccessControl.hasPrivilege(UserPrivileges.Privilege.SHOW_ORDERS) && entity instanceof Order) {
                        final int taxValue = OrderDialogs.getOrderTaxValue((Order) entity);
                        final String shortDescription = OrderWrapperFactory.create(
                                (Order) entity).getSummary(
                                false);
                        ErrorHandler.showNotification(NotificationType.MODIFIED_ORDER_FROM_SERVER,
                                taxValue, shortDescription, null, (Order) entity);
                        UiUtil.playSound(SoundManager.SoundEffect.MODIFIED_ORDER_FROM_SERVER);
                        UiUtil.vibrate2(70L);
                    }
                }
            };
        }
    }

    public static AppConfig getAppContext() {
        // Returns the AppConfig held by AppInitializer.
        return AppInitializer.getAppConfig();
    }

    public static AppVersionChecks getAppVersion() {
        // Throws ClassCastException if the configured feature flags object is not an
        // AppVersionChecks.
        return (AppVersionChecks) AppInitializer.getAppConfig().getFeatureFlags();
    }

    public static AppDelegate getDelegate() {
        return delegate;
    }

}
