/*
 * Turns errors and app events into Android status-bar notifications. buildErrorInfo maps a
 * Throwable to an ErrorInfo holding title, message, type, id and payload; the showError methods
 * hand that to postNotification. postNotification decides whether the type must be shown or the
 * user's notification setting allows it, then picks icon, tap intent and channel and posts under
 * the given id, or under the type's code when the id is null. The cancel methods remove
 * notifications by those same ids, so a caller must cancel with the id that was used to post.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.dtos.MessageDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.MessageDTO.KnownException;
import com.ixlara.md.core.MDApplication;

import java.io.Serializable;

public class NotificationHelper extends BaseHelper {
   
   private static final String logTag = NotificationHelper.class.getSimpleName();
   private static int defaultSmallIcon = 48;
   /**
    * Holds the next id nextNotificationId hands out; it stays within 2000–2100, well above the
    * type codes 1000–1010, so generated ids never match a type code.
    */
   private static int notificationIdCounter = 2000;
   
   /**
    * Each constant's code is the default notification id and PendingIntent request code for that
    * type, and is the id cancelByType removes.
    */
   public enum NotificationType {
      // mobile specific notification types
      SIMPLE(1000),
      SIMPLE_DIALOG_MESSAGE(1001),
      LICENSES(1002),
      INSUFFICIENT_LICENSE(1003),
      CATALOG_PARAMETER_IS_REQUIRED(1004),
      BUSINESS_PARAMETER_IS_REQUIRED(1005),
      AUTHENTICATION_ERROR(1006),
      UNREACHABLE_SERVER(1007),
      APP_VERSION_TOO_OLD(1008),
      
      // events coming from the server
      NEW_ORDER_FROM_SERVER(1009),
      MODIFIED_ORDER_FROM_SERVER(1010),
      ;
      
      /**
       * Package-private and read directly by the helper methods, not through a getter.
       */
      int code;
      private NotificationType(int code) {
         this.code = code;
      }
   };
   
   /**
    * Returns the counter, then increments it, cycling through 2000–2099. Example: with the counter
    * at 2099 it returns 2099 and leaves 2100; the next call resets to 2000, returns 2000 and
    * leaves 2001.
    */
   public static int nextNotificationId() {
      if (notificationIdCounter == 2100) {
         notificationIdCounter = 2000;
      }
      return ++notificationIdCounter - 1;
   }

   /**
    * Wrapper to keep notification info in one place.
    */
   public static final class ErrorInfo {
      public NotificationType type;
      /**
       * May be null; postNotification then posts under type.code instead.
       */
      public Integer notificationId;
      public String title;
      public String message;
      /**
       * Passed to the app config's createIntent along with type, title and message when the intent
       * is built.
       */
      public Serializable payload;
   }
   
   /**
    * Passes a null id, so the notification uses its type's code unless buildErrorInfo picks a
    * fixed id for that error.
    */
   public static void showError(Throwable e) {
      showErrorWithId(e,(Integer)null);
   }
   
   /**
    * Only the id comes from the given type; the type actually shown is still chosen by
    * buildErrorInfo from the throwable.
    */
   public static void showErrorOfType(Throwable e, NotificationType type) {
      showErrorWithId(e, type.code);
   }
   
   /**
    * Posts nothing when the throwable is null, because buildErrorInfo then returns null.
    */
   public static void showErrorWithId(Throwable e, Integer notificationId) {
      ErrorInfo errorInfo = buildErrorInfo(e, notificationId);
      if (errorInfo != null) {
         postNotification(errorInfo.type, errorInfo.notificationId, errorInfo.title, errorInfo.message, errorInfo.payload);
      }
   }
   
   /**
    * Returns null only for a null throwable. The id is either the caller's notificationId, the
    * mapped type's code, or an error-code value, depending on the branch taken.
    */
   public static ErrorInfo buildErrorInfo(Throwable e, Integer notificationId) {
      ErrorInfo errorInfo = null;
      if (e != null) {
         errorInfo = new ErrorInfo();
         String info = null;
         if (e instanceof KnownException) {
            KnownException ke = (KnownException)e;
            switch (ke.errorCode) {
            // Unlike the other license cases below, this one keeps the caller's id, which may be
            // null and then falls back to the type code.
            case LICENSE_EXPIRED:
               errorInfo.title = AppInitializer.getApplication().getString(R.string.insufficient_license);
               errorInfo.type = NotificationType.INSUFFICIENT_LICENSE;
               errorInfo.notificationId = notificationId;
               break;
            case AUTHENTICATION_ERROR:
               errorInfo.title = AppInitializer.getApplication().getString(R.string.authentication_error);
               errorInfo.type = NotificationType.AUTHENTICATION_ERROR;
               errorInfo.notificationId = errorInfo.type.code;
               break;
            case NO_LICENSE_TO_SYNC_BUSINESS:
               errorInfo.title = AppInitializer.getApplication().getString(R.string.insufficient_license);
               info = AppInitializer.getApplication().getString(R.string.no_license_to_sync_business);
               errorInfo.type = NotificationType.INSUFFICIENT_LICENSE;
               errorInfo.notificationId = errorInfo.type.code;
               break;
            case NO_LICENSE_TO_SYNC_CATALOG:
               errorInfo.title = AppInitializer.getApplication().getString(R.string.insufficient_license);
               info = AppInitializer.getApplication().getString(R.string.no_license_to_sync_catalog);
               errorInfo.type = NotificationType.INSUFFICIENT_LICENSE;
               errorInfo.notificationId = errorInfo.type.code;
               break;
            case CATALOG_PARAMETER_IS_REQUIRED:
               errorInfo.title = AppInitializer.getApplication().getString(R.string.information);
               info = AppInitializer.getApplication().getString(R.string.menu_selected_is_required);
               errorInfo.type = NotificationType.CATALOG_PARAMETER_IS_REQUIRED;
               errorInfo.notificationId = notificationId;
               break;
            case BUSINESS_PARAMETER_IS_REQUIRED:
               errorInfo.title = AppInitializer.getApplication().getString(R.string.information);
               info = AppInitializer.getApplication().getString(R.string.business_selected_is_required);
               errorInfo.type = NotificationType.BUSINESS_PARAMETER_IS_REQUIRED;
               errorInfo.notificationId = notificationId;
               break;
            case DEVICE_CLOCK_TOO_DEPHASED:
               errorInfo.title = AppInitializer.getApplication().getString(R.string.warning);
               info = AppInitializer.getApplication().getString(R.string.error_device_clock_misconfigured);
               errorInfo.type = NotificationType.SIMPLE_DIALOG_MESSAGE;
               // Uses the error code's own value as the id, not the SIMPLE_DIALOG_MESSAGE code, so
               // this message gets its own slot and does not replace other dialog messages.
               errorInfo.notificationId = MessageDTO.ErrorCodeEnum.DEVICE_CLOCK_TOO_DEPHASED.mCodeValue;
               break;
            case APP_VERSION_TOO_OLD:
               errorInfo.title = AppInitializer.getApplication().getString(R.string.warning);
               info = AppInitializer.getApplication().getString(R.string.app_version_too_old);
               errorInfo.type = NotificationType.APP_VERSION_TOO_OLD;
               errorInfo.notificationId = errorInfo.type.code;
               break;
            case SERVICE_STOPPED:
               errorInfo.title = AppInitializer.getApplication().getString(R.string.warning);
               errorInfo.type = NotificationType.SIMPLE_DIALOG_MESSAGE;
               errorInfo.notificationId = MessageDTO.ErrorCodeEnum.SERVICE_STOPPED.mCodeValue;
               break;
            case INVALID_TOKEN:
               errorInfo.title = AppInitializer.getApplication().getString(R.string.error);
               errorInfo.type = NotificationType.SIMPLE_DIALOG_MESSAGE;
               errorInfo.notificationId = MessageDTO.ErrorCodeEnum.INVALID_TOKEN.mCodeValue;
               break;
            case NONE:
               errorInfo.title = AppInitializer.getApplication().getString(R.string.information);
               errorInfo.type = NotificationType.SIMPLE_DIALOG_MESSAGE;
               errorInfo.notificationId = errorInfo.type.code;
               break;
            default:
               errorInfo.title = AppInitializer.getApplication().getString(R.string.error);
               errorInfo.type = NotificationType.SIMPLE_DIALOG_MESSAGE;
               errorInfo.notificationId = errorInfo.type.code;
               break;
            }
            // The exception's own text wins; the localized info is only a fallback. Example: a
            // NO_LICENSE_TO_SYNC_BUSINESS exception with an empty message shows the
            // no_license_to_sync_business string, while cases that set no info, such as
            // SERVICE_STOPPED, end up with a null message.
            errorInfo.message = !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : info;
            // The payload is a new KnownException carrying the resolved message, so whatever
            // receives it sees the same text as the notification.
            errorInfo.payload = new KnownException(ke.errorCode, errorInfo.message);
         } else if (e instanceof ServerApi.ConnectionException) {
            errorInfo.title = AppInitializer.getApplication().getString(R.string.error);
            errorInfo.message = e.getMessage();
            errorInfo.type = NotificationType.UNREACHABLE_SERVER;
            errorInfo.notificationId = notificationId;
            errorInfo.payload = e;
         } else {
            // Any Exception gets the error title; other Throwables, such as an Error, get the
            // information title.
            errorInfo.title = (e instanceof Exception ? AppInitializer.getApplication().getString(
                  R.string.error) : AppInitializer.getApplication().getString(R.string.information));
            errorInfo.message = e.getMessage();
            errorInfo.type = NotificationType.SIMPLE_DIALOG_MESSAGE;
            errorInfo.notificationId = notificationId;
            errorInfo.payload = e;
         }
      }
      return errorInfo;
   }
   
   /**
    * Always posts under the type's code, so a second call with the same type replaces the first
    * notification.
    */
   public static void showNotification(NotificationType type, String title, String message) {
      Integer notificationId = type.code;
      postNotification(type, notificationId, title, message, null);
   }
   
   public static void showNotificationWithId(NotificationType type, int notificationId, String title, String message) {
      postNotification(type, notificationId, title, message, null);
   }
   
   // Base method to show user's notifications.
   public static void postNotification(NotificationType type, Integer notificationId, String title, String message, Serializable payload) {
      // other notifications can be disabled by the user through a setting option
      boolean mustNotify =
            type == NotificationType.APP_VERSION_TOO_OLD ||
            type == NotificationType.AUTHENTICATION_ERROR ||
            type == NotificationType.BUSINESS_PARAMETER_IS_REQUIRED ||
            type == NotificationType.CATALOG_PARAMETER_IS_REQUIRED ||
            type == NotificationType.INSUFFICIENT_LICENSE ||
            type == NotificationType.LICENSES;
      // Types outside the list above are posted only while the user's notifications setting is on.
      if (!mustNotify) {
         mustNotify = SettingsManager.getInstance().getSettings().notifications;
      }
      if (mustNotify) {
         try {
            MDApplication application = AppInitializer.getApplication();
            NotificationManagerCompat nm = NotificationManagerCompat.from(application);

            int smallIcon;
            // The small icon value is read from the app config: one getter for each order event
            // type and a third for every other type.
            switch (type) {
            case NEW_ORDER_FROM_SERVER:
               smallIcon = AppInitializer.getAppConfig().getPageSize();
               break;
            case MODIFIED_ORDER_FROM_SERVER:
               smallIcon = AppInitializer.getAppConfig().getRetryCount();
               break;
            default:
               smallIcon = AppInitializer.getAppConfig().getSecondaryColor();
               break;
            }
            Intent notificationIntent;
            // SIMPLE is the only type that skips createIntent; it gets an empty Intent with no
            // target.
            if (type == NotificationType.SIMPLE) {
               notificationIntent = new Intent();
            } else {
               notificationIntent = AppInitializer.getAppConfig().createIntent(application, type, title, message, payload);
            }
            // The notification id is used as the request code, so each notification keeps its own
            // PendingIntent and FLAG_UPDATE_CURRENT only refreshes the one shown under that id.
            int requestCode = notificationId != null ? notificationId.intValue() : type.code;
            PendingIntent pendingIntent = PendingIntent.getActivity(application, requestCode, notificationIntent, 
                  PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationUtils.NotificationChannelType channelTypeId;
            // The channel id is the constant's name, for example ORDER for both order events; any
            // type not listed falls into OTHER.
            switch (type) {
               case NEW_ORDER_FROM_SERVER:
               case MODIFIED_ORDER_FROM_SERVER:
                  channelTypeId = NotificationUtils.NotificationChannelType.ORDER;
                  break;
               case UNREACHABLE_SERVER:
               case CATALOG_PARAMETER_IS_REQUIRED:
               case BUSINESS_PARAMETER_IS_REQUIRED:
               case AUTHENTICATION_ERROR:
                  channelTypeId = NotificationUtils.NotificationChannelType.SYNC;
                  break;
               case APP_VERSION_TOO_OLD:
                  channelTypeId = NotificationUtils.NotificationChannelType.APP_UPDATES;
                  break;
               case LICENSES:
               case INSUFFICIENT_LICENSE:
                  channelTypeId = NotificationUtils.NotificationChannelType.LICENCES;
                  break;
               case SIMPLE:
               case SIMPLE_DIALOG_MESSAGE:
               default:
                  channelTypeId = NotificationUtils.NotificationChannelType.OTHER;
                  break;
            }
            String channelId = channelTypeId.name();
            // Auto-cancel is off here but FLAG_AUTO_CANCEL is set on the built notification below,
            // so the notification is still dismissed when tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(application, channelId)
                  .setAutoCancel(false)
                  .setTicker(title)
                  .setContentTitle(title)
                  .setContentText(message)
                  .setSmallIcon(smallIcon)
                  .setContentIntent(pendingIntent)
                  .setOngoing(false);
            Notification notification = builder.build();
            // The timestamp comes from TrueTimeHelper rather than being left to the builder.
            notification.when = TrueTimeHelper.now().getMillis();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Uses the same id fallback as the request code, so posting again under the same id
            // replaces the earlier notification.
            nm.notify(notificationId != null ? notificationId.intValue() : type.code, notification);
         } catch (Exception ex) {
            // Any failure while building or posting is only logged; nothing is shown and the
            // caller is not told.
            Logger.logStackTrace(logTag, ex.getMessage());
         }
      }
   }
   
   /**
    * Removes only a notification posted under the type's code; ones posted under a caller-supplied
    * id stay.
    */
   public static void cancelByType(NotificationType notificationType) {
      int id = notificationType.code;
      cancel(id);
   }
   
   public static void cancel(int id) {
      MDApplication application = AppInitializer.getApplication();
      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(application);
      notificationManager.cancel(id);
   }
   
   public static void cancelAll() {
      MDApplication application = AppInitializer.getApplication();
      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(application);
      notificationManager.cancelAll();
   }
   

   /**
    * Same as cancelAll, which removes every notification this app has posted.
    */
   public static void cancelAllNotifications() {
      cancelAll();
   }
}
