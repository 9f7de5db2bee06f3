/*
 * Each helper sets one Android 10 builder option and returns the same builder;
 * setBubbleMetadata(null) leaves the notification without a bubble.
 */
package notification;

import android.app.Notification;

/** Notification.Builder calls added in Android 10 (API 29). */
public final class NotificationApi29 {
    public static Notification.Builder allowSystemActions(Notification.Builder builder, boolean allowed) {
        return builder.setAllowSystemGeneratedContextualActions(allowed);
    }

    public static Notification.Builder applyBubbleMetadata(Notification.Builder builder) {
        return builder.setBubbleMetadata(null);
    }
}
