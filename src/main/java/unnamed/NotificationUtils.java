/*
 * Registers a notification channel with default importance and the given id, name and description
 * through the system NotificationManager, and lists channel categories in NotificationChannelType.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Convenience methods for {@link Notification}s.
 */
public final class NotificationUtils {

    public enum NotificationChannelType {
        //@formatter:off
        SYNC,
        CATALOG,
        ORDER,
        APP_UPDATES,
        OTHER,
        LICENCES
        //@formatter:on
    }

    public static void createNotificationChannel(Context inContext, String inId, CharSequence inName, String inDescription) {
        // Channels exist only from Android O (API 26); on older versions the method does nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(inId, inName, importance);
            channel.setDescription(inDescription);
            NotificationManager notificationManager = inContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
