/*
 * Turns errors and server events into UI. showThrowable builds an error info from a throwable and
 * hands its type, title, message and payload to showMessage, which switches on the type: it shows
 * a dialog, starts a screen, or only closes. Most paths finish the context when it is a
 * NotificationReceiverActivity, either right away or in a dialog callback, so that activity acts
 * only as a host and closes once the user has answered. The remaining static methods pass through
 * to NotificationHelper for status-bar notifications and their ids.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixlara.ecat.activity.NotificationReceiverActivity;
import com.ixlara.ecat.activity.OrderActivity;
import com.ixlara.ecat.activity.OrderListGuestFragmentActivity;
import com.ixlara.ecat.activity.SynchronizationActivity;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.MessageDTO;

import java.io.Serializable;
import java.util.concurrent.Callable;

public final class ErrorHandler
        extends NotificationHelper {

    /**
     * Does nothing for a null error, and also when buildErrorInfo returns null.
     */
    public static void showThrowable(final Context context, Throwable error) {
        if (error != null) {
            final ErrorInfo info = buildErrorInfo(error, null);
            if (info != null) {
                ErrorHandler.showMessage(context, info.type, info.title, info.message, info.payload);
            }
        }
    }

    /**
     * Does nothing when the context or the type is null. The context is final because each dialog
     * callback captures it.
     */
    public static void showMessage(final Context context, NotificationType type, String title, String message, Serializable payload) {
        if (context != null && type != null) {
            switch (type) {
                case SIMPLE_DIALOG_MESSAGE: {
                    // A null payload, or one that is not an Exception, gets a plain message
                    // dialog. Exception payloads are split by their known error code below.
                    if (payload == null || !(payload instanceof Exception)) {
                        Navigator.showMessageDialog(context, title, message,
                                new Callable<Object>() {
                                    @Override
                                    public Object call()
                                            throws Exception {
                                        if (context instanceof NotificationReceiverActivity) {
                                            ((Activity) context).finish();
                                        }
                                        return null;
                                    }
                                }
                        );
                    } else if (payload instanceof MessageDTO.KnownException &&
                            ((MessageDTO.KnownException) payload).errorCode == MessageDTO.ErrorCodeEnum.DEVICE_CLOCK_TOO_DEPHASED) {
                        // Clock-too-far-off error: the first button opens the system date settings
                        // and the second cancels. Both buttons close the receiver activity.
                        Navigator.showChoiceDialog(
                                context,
                                null,
                                message,
                                DialogHelper.MessageType.WARNING,
                                context.getString(R.string.date_settings),
                                new Callable<Object>() {
                                    @Override
                                    public Object call()
                                            throws Exception {
                                        // The settings screen is started before finish, while the
                                        // context can still launch activities.
                                        context.startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
                                        if (context instanceof NotificationReceiverActivity) {
                                            ((Activity) context).finish();
                                        }
                                        return null;
                                    }
                                },
                                context.getString(R.string.cancel),
                                new Callable<Object>() {
                                    @Override
                                    public Object call()
                                            throws Exception {
                                        if (context instanceof NotificationReceiverActivity) {
                                            ((Activity) context).finish();
                                        }
                                        return null;
                                    }
                                }
                        );

                    } else if (payload instanceof MessageDTO.KnownException &&
                            ((MessageDTO.KnownException) payload).errorCode == MessageDTO.ErrorCodeEnum.SERVICE_STOPPED) {
                        // Service-stopped error: only an accept button is set up, with no second
                        // label or callback, and it only closes the receiver.
                        Navigator.showChoiceDialog(
                                context,
                                null,
                                message,
                                DialogHelper.MessageType.WARNING,
                                context.getString(R.string.accept),
                                new Callable<Object>() {
                                    @Override
                                    public Object call()
                                            throws Exception {
                                        if (context instanceof NotificationReceiverActivity) {
                                            ((Activity) context).finish();
                                        }
                                        return null;
                                    }
                                },
                                null,
                                null
                        );

                    } else if (payload instanceof MessageDTO.KnownException &&
                            ((MessageDTO.KnownException) payload).errorCode == MessageDTO.ErrorCodeEnum.INVALID_TOKEN) {
                        // An invalid token leads, after accept, to the password dialog. The
                        // receiver stays open under that dialog and finishes once signed in.
                        Navigator.showChoiceDialog(
                                context,
                                null,
                                message,
                                DialogHelper.MessageType.WARNING,
                                context.getString(R.string.accept),
                                new Callable<Object>() {
                                    @Override
                                    public Object call()
                                            throws Exception {
                                        AccountActions.showPasswordDialog(context, new Callable<Integer>() {
                                            @Override
                                            public Integer call() throws Exception {
                                                if (context instanceof NotificationReceiverActivity) {
                                                    ((Activity) context).finish();
                                                }
                                                return null;
                                            }
                                        });
                                        return null;
                                    }
                                },
                                null,
                                null
                        );

                    } else {
                        // Reached by every other Exception, including a KnownException with a
                        // different code, so the cast to Throwable always holds here.
                        Navigator.showErrorDialog(context, (Throwable) payload,
                                new Callable<Object>() {
                                    @Override
                                    public Object call()
                                            throws Exception {
                                        if (context instanceof NotificationReceiverActivity) {
                                            ((Activity) context).finish();
                                        }
                                        return null;
                                    }
                                }
                        );
                    }
                    break;
                }
                case AUTHENTICATION_ERROR: {
                    // With a null payload or one that is not a Throwable, nothing is shown and the
                    // receiver is not finished.
                    if (payload != null && (payload instanceof Throwable)) {
                        Navigator.showErrorDialog(context, (Throwable) payload,
                                new Callable<Object>() {
                                    @Override
                                    public Object call()
                                            throws Exception {
                                        if (context instanceof NotificationReceiverActivity) {
                                            ((Activity) context).finish();
                                        }
                                        // finish only marks the activity to close, so the context
                                        // can still be passed to the result handler afterwards.
                                        AppContext.getCallbacks().getResultHandler().handleContext(context);
                                        return null;
                                    }
                                }
                        );
                    }
                    break;
                }
                case LICENSES: {
                    // Licence info: after the dialog is dismissed, the main screen opens.
                    Navigator.showMessageDialog(context, title, message,
                            new Callable<Object>() {
                                @Override
                                public Object call()
                                        throws Exception {
                                    if (context instanceof NotificationReceiverActivity) {
                                        ((Activity) context).finish();
                                    }
                                    AppContext.getCallbacks().openMain(context);
                                    return null;
                                }
                            }
                    );
                    break;
                }
                case INSUFFICIENT_LICENSE: {
                    // This call takes the message before the title, the reverse of
                    // showMessageDialog.
                    Navigator.showWarningDialog(context, message, title,
                            new Callable<Object>() {
                                @Override
                                public Object call()
                                        throws Exception {
                                    if (context instanceof NotificationReceiverActivity) {
                                        ((Activity) context).finish();
                                    }
                                    return null;
                                }
                            }
                    );
                    break;
                }
                // The empty block falls through to the next case, so both parameter-required types
                // open the synchronization screen.
                case CATALOG_PARAMETER_IS_REQUIRED: {
                }
                case BUSINESS_PARAMETER_IS_REQUIRED: {
                    // No dialog is shown; the synchronization screen starts at once and the
                    // receiver closes.
                    context.startActivity(new Intent(context, SynchronizationActivity.class));
                    if (context instanceof NotificationReceiverActivity) {
                        ((Activity) context).finish();
                    }
                    break;
                }
                case APP_VERSION_TOO_OLD: {
                    // The message is followed by a blank line and the download question. Confirm
                    // closes the receiver and starts the download; cancel only closes it.
                    Navigator.showConfirmDialog(
                            context,
                            message + "\n\n" + context.getString(R.string.question_download_latest_available_version_app_now),
                            title,
                            new Callable<Object>() {
                                @Override
                                public Object call()
                                        throws Exception {
                                    if (context instanceof NotificationReceiverActivity) {
                                        ((Activity) context).finish();
                                    }
                                    AppInitializer.getUpdateConfig().downloadLatestVersion();
                                    return null;
                                }
                            },
                            new Callable<Object>() {
                                @Override
                                public Object call()
                                        throws Exception {
                                    if (context instanceof NotificationReceiverActivity) {
                                        ((Activity) context).finish();
                                    }
                                    return null;
                                }
                            }
                    );
                    break;
                }
                case SIMPLE: {
                    // No UI at all; the receiver is only closed.
                    if (context instanceof NotificationReceiverActivity) {
                        ((Activity) context).finish();
                    }
                    break;
                }
                case NEW_ORDER_FROM_SERVER: {
                    if (payload != null && (payload instanceof Order)) {
                        // The screen is opened with the order that EntityRepository.refreshEntity
                        // returns, not with the payload itself. Guests get the guest order list,
                        // keyed by the order's guid; every other user gets the order screen.
                        Order new_order = EntityRepository.refreshEntity((Order) payload);
                        if (AccessControl.hasRole(UserRoles.Role.GUEST)) {
                            context.startActivity(OrderListGuestFragmentActivity.createIntent(context, new_order.guid));
                        } else {
                            context.startActivity(OrderActivity.createIntent(context, new_order));
                        }
                        // The receiver closes only after a screen has started. A payload that is
                        // not an Order leaves it open.
                        if (context instanceof NotificationReceiverActivity) {
                            ((Activity) context).finish();
                        }
                    }
                    break;
                }
                case MODIFIED_ORDER_FROM_SERVER: {
                    if (payload != null && (payload instanceof Order)) {
                        // Same flow as a new order: refresh the order, branch on the guest role,
                        // then close the receiver.
                        Order refreshedOrder = EntityRepository.refreshEntity((Order) payload);
                        if (AccessControl.hasRole(UserRoles.Role.GUEST)) {
                            context.startActivity(OrderListGuestFragmentActivity.createIntent(context, refreshedOrder.guid));
                        } else {
                            context.startActivity(OrderActivity.createIntent(context, refreshedOrder));
                        }
                        if (context instanceof NotificationReceiverActivity) {
                            ((Activity) context).finish();
                        }
                    }
                    break;
                }
                default: {
                    // Any type without its own case gets a plain message dialog that closes the
                    // receiver.
                    Navigator.showMessageDialog(context, title, message,
                            new Callable<Object>() {
                                @Override
                                public Object call()
                                        throws Exception {
                                    if (context instanceof NotificationReceiverActivity) {
                                        ((Activity) context).finish();
                                    }
                                    return null;
                                }
                            }
                    );
                    break;
                }
            }
        }
    }

    /** Posts a notification of the given type; the payload is handed to the screen it opens. */
    public static void showNotification(NotificationType type, int notificationId, String title, String message, Serializable payload) {
        NotificationHelper.postNotification(type, notificationId, title, message, payload);
    }

    /** Reports the error as a notification instead of a dialog. */
    public static void reportThrowable(Throwable error) {
        NotificationHelper.showError(error);
    }

    /** Reports the error as a notification under the given id. */
    public static void logError(Throwable error, int notificationId) {
        NotificationHelper.showErrorWithId(error, notificationId);
    }

    /**
     * Ids come from NotificationHelper, so they can be used with logError and later passed to
     * show.
     */
    public static int nextErrorId() {
        return NotificationHelper.nextNotificationId();
    }

    /**
     * Called when the notification posted under this id has been acted on (an order's
     * notification when the order is opened): it is taken off the status bar.
     */
    public static void show(int notificationId) {
        NotificationHelper.cancel(notificationId);
    }
}
