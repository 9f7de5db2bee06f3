/*
 * Thin wrappers over notification calls that exist only from API 26, so nothing on an older
 * release may invoke them. createChannel and configureChannel shape the one channel
 * LocationService posts to. The apply helpers each set one builder option and return the same
 * builder, so they can be chained.
 */
package api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.belvitia.rider.LocationService;

/** Notification channel and builder calls added in Android 8 (API 26). */
public final class ApiCompat {
    /** Nothing to load: from API 26 the channel classes are the platform's own. */
    public static void prepareChannelApi() {
    }

    public static NotificationChannel createChannel(String name) {
        // The id is always LocationService.FOREGROUND_CHANNEL_ID, whatever name is given;
        // IMPORTANCE_LOW shows the notification without sound.
        return new NotificationChannel(LocationService.FOREGROUND_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    /** A quiet channel: no badge, lights or vibration. */
    public static void configureChannel(NotificationChannel channel) {
        // These must be set before the channel is registered with NotificationManager; after that
        // the app cannot change them.
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);
    }

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static Notification.Builder applyBadgeIconType(Notification.Builder builder) {
        return builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    public static Notification.Builder applySettingsText(Notification.Builder builder) {
        // Passing null sets no settings text.
        return builder.setSettingsText(null);
    }

    public static Notification.Builder applyShortcutId(Notification.Builder builder) {
        return builder.setShortcutId(null);
    }

    public static Notification.Builder applyTimeout(Notification.Builder builder) {
        // 0 is the builder's default and sets no timeout, so the notification stays until it is
        // removed.
        return builder.setTimeoutAfter(0);
    }

    public static Notification.Builder applyGroupAlertBehavior(Notification.Builder builder) {
        // GROUP_ALERT_ALL is the default too: every notification in a group may alert.
        return builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
    }
}
