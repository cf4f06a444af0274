/*
 * Builds Intents for in-app events and sends them through LocalBroadcastHelper. Each public send
 * method funnels into buildAndSendEvent and passes null for the extras it does not use. Every
 * non-null argument becomes one extra, keyed by a fixed name or by a class name. The action string
 * decides which receivers get the Intent, and the event type tells them what happened.
 */
package unnamed;

import android.content.Intent;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Repository of broadcast constants and utility methods used for broadcasting
 * local events.
 */
public final class BroadcastEvents {
    
    /** General-purpose broadcast action */
    public static String COMMON_MESSAGE_ACTION = AppInfo.getIntentActionPrefix(AppInitializer.getApplication()) + "COMMON_MESSAGE";
    
    /** Types of local broadcast events */ 
    public static enum EventType {
        DATE_TIME_SELECTED
    }
    
    /**
     * Sends the specified event within a unique method for event firing. It allows adding of
     * various extra data.
     */
    public static Intent sendEvent(String broadcastActionId, Enum<?> eventType) {
        return sendEventWithDetails(broadcastActionId, eventType, null, null);
    }

    public static Intent sendEventWithParcelable(String broadcastActionId, Enum<?> eventType,
            Parcelable parcelable) {
        return buildAndSendEvent(broadcastActionId, eventType, null, null, null, parcelable, null);
    }

    public static Intent sendEventWithSerializable(String broadcastActionId, Enum<?> eventType,
            Serializable serializable) {
        return buildAndSendEvent(broadcastActionId, eventType, null, null, null, null, serializable);
    }

    /** Method that associates a custom message with the event. */
    public static Intent sendEventWithMessage(String broadcastActionId, Enum<?> eventType, String message) {
        return sendEventWithDetails(broadcastActionId, eventType, message, null);
    }

    /** Sends an event carrying the specified exception. */
    public static Intent sendEventWithException(String broadcastActionId, Enum<?> eventType, Exception e) {
        return sendEventWithDetails(broadcastActionId, eventType, null, e);
    }

    // =================================================================================================================
    // Implementation
    // =================================================================================================================
    
    private static Intent sendEventWithDetails(String broadcastActionId, Enum<?> eventType, String message,
            Exception exception) {
        return buildAndSendEvent(broadcastActionId, eventType, message, exception, null, null, null);
    }

    public static Intent buildAndSendEvent(String broadcastActionId, Enum<?> eventType,
            String message, Exception exception, Integer progress, Parcelable parcelable,
            Serializable serializable) {
        Intent intent = new Intent(broadcastActionId);
        if (eventType != null) {
            // Keyed by the enum's class name, so a receiver must read it back under that same
            // name; for EventType.DATE_TIME_SELECTED the key is unnamed.BroadcastEvents$EventType.
            intent.putExtra(eventType.getClass().getName(), eventType);
        }
        if (message != null) {
            intent.putExtra("INFORMATION_MESSAGE", message);
        }
        if (exception != null) {
            // The key is the name of java.lang.Exception rather than the runtime class, so every
            // exception subtype lands under the same key.
            intent.putExtra(Exception.class.getName(), exception);
        }
        if (progress != null) {
            // None of the wrappers above pass a progress value, so it is set only when this method
            // is called directly.
            intent.putExtra("PROGRESS", progress);
        }
        if (parcelable != null) {
            intent.putExtra(Parcelable.class.getName(), parcelable);
        }
        if (serializable != null) {
            intent.putExtra(Serializable.class.getName(), serializable);
        }
        LocalBroadcastHelper.getInstance(AppInitializer.getApplication()).sendBroadcast(intent);
        // The sent Intent is returned so callers can inspect the extras that were attached to it.
        return intent;
    }

}
