/*
 * Runs as a foreground service that, while a tracking run is on, receives GPS and network fixes,
 * thins them, and hands each kept fix as a JSON body, with the cookies stored for the app URL, to
 * a single-thread executor. onStartCommand either ends the run or starts it: it shows the ongoing
 * notification, registers for updates, arms a four-hour stop and tells trackingListener on the
 * main thread. onLocationChanged applies an accuracy-spike filter, a 15-second floor and a
 * stillness rule before building the body. stopTracking and onDestroy undo the registration, the
 * timer and the static isTracking flag, which other threads and classes can read.
 */
package com.belvitia.rider;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import androidx.activity.j_2;
import androidx.emoji2.text.n_2;
import androidx.lifecycle.e0_2;

import app.webview.LocationServiceTask;
import app.webview.MainActivityCallbacks;

import api.ApiCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import tracking.TrackingStateRunnable;

import compat.ColorCompat;
import compat.PermissionCompat;

import notification.NotificationApi29;

import util.ListUtils;

public class LocationService extends Service implements LocationListener {
    /**
     * Channel id for the O and later builder; because it is a non-empty constant, the branch that
     * clears per-notification sound, lights and vibration runs on every O and later device.
     */
    public static final String FOREGROUND_CHANNEL_ID = "delivery_location";
    public static final int NOTIFICATION_ID = 42;
    // Hard safety stop for tracking.
    private static final long MAX_TRACKING_MS = 4 * 60 * 60 * 1000L; // 4h
    /**
     * Rate asked of each provider, with a minimum distance of 0, so fixes arrive roughly every 5 s
     * and all thinning happens in onLocationChanged.
     */
    private static final long LOCATION_REQUEST_INTERVAL_MS = 5 * 1000L;
    /**
     * Upload floor: with fixes every 5 s, the fixes 5 s and 10 s after a send are dropped and the
     * earliest candidate is the one at 15 s.
     */
    private static final long MIN_UPDATE_INTERVAL_MS = 15 * 1000L;
    /**
     * A device that moves less than MOVEMENT_THRESHOLD_METERS is still reported once this much
     * time has passed since the last send, as long as fixes keep arriving.
     */
    private static final long MAX_SILENT_INTERVAL_MS = 45 * 1000L;
    private static final float MOVEMENT_THRESHOLD_METERS = 15f;

    /**
     * Copied into a local before each use, so the null check and the post see the same value even
     * if it is reassigned meanwhile.
     */
    public static MainActivityCallbacks trackingListener;
    /**
     * Volatile so a write made on one thread is seen by readers on any other thread.
     */
    public static volatile boolean isTracking;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so queued bodies are handled one at a time in the order the fixes were
     * accepted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posted on mainHandler as the timed stop; removed in stopTracking and onDestroy so it cannot
     * fire after a run has ended.
     */
    public final LocationServiceTask stopTask = new LocationServiceTask(this, 0);

    public LocationManager locationManager;
    public volatile String deliveryId;
    public volatile int failureCount;
    /**
     * Last fix that passed the accuracy-spike filter; it is updated even when the upload throttles
     * then drop the fix.
     */
    public Location lastLocation;
    /**
     * Last fix and wall-clock time that passed both throttles; lastSentTime starts at 0, so the
     * first accepted fix is not held back by the 15 s floor.
     */
    public Location lastSentLocation;
    public long lastSentTime;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        // && binds tighter than ||, so the stop path is taken only when neither fine nor coarse
        // permission is granted; coarse permission alone still lets tracking start.
        if (intent == null
                || "com.belvitia.rider.STOP".equals(action)
                || PermissionCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && PermissionCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            try {
                showForegroundNotification();
            } catch (Exception e) {
                // startForeground may be rejected here; stop regardless.
            }
            stopTracking();
            return START_NOT_STICKY;
        }
        // An absent or empty extra leaves the earlier deliveryId in place, so a start without the
        // extra keeps reporting under the previous id.
        String deliveryIdExtra = intent.getStringExtra("deliveryId");
        if (deliveryIdExtra != null && !deliveryIdExtra.isEmpty()) {
            this.deliveryId = deliveryIdExtra;
        }
        // Re-shown on every start command, including those for a run already in progress, which
        // refreshes the ongoing notification.
        showForegroundNotification();
        // Only the first start of a run registers for updates, resets failureCount, arms the stop
        // timer and notifies the listener; repeated starts only refresh the notification and
        // possibly the id.
        if (!isTracking) {
            isTracking = true;
            failureCount = 0;
            startLocationUpdates();
            mainHandler.postDelayed(stopTask, MAX_TRACKING_MS);
            MainActivityCallbacks listener = trackingListener;
            if (listener != null) {
                mainHandler.post(new TrackingStateRunnable(listener, true, 1));
            }
        }
        // If the process is killed, the platform restarts the service with the last intent, so
        // deliveryId is restored from its extra.
        return START_REDELIVER_INTENT;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the low-priority, ongoing service notification with a tap action that reopens
     * MainActivity; below Q it is passed to startForeground under NOTIFICATION_ID, and on Q and
     * later to e0_2.r instead.
     */
    public final void showForegroundNotification() {
        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.O && notificationManager != null) {
            ApiCompat.prepareChannelApi();
            NotificationChannel channel = ApiCompat.createChannel(getString(R.string.tracking_channel));
            channel.setDescription(getString(R.string.tracking_channel_desc));
            ApiCompat.configureChannel(channel);
            notificationManager.createNotificationChannel(channel);
        }
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front, closing
        // activities above it, instead of stacking a new copy.
        Intent launchIntent = new Intent(this, MainActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls;
        // FLAG_IMMUTABLE gives it the mutability flag newer platform versions demand.
        PendingIntent content = PendingIntent.getActivity(this, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ArrayList actions = new ArrayList<>();
        ArrayList persons = new ArrayList<>();
        ArrayList invisibleActions = new ArrayList<>();
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        ArrayList people = new ArrayList<>();
        List allPeople = people;
        notification.icon = R.drawable.ic_notification;
        int color = ColorCompat.getColor(this, R.color.colorPrimary);
        // Title and text are capped at 5120 characters.
        String title = getString(R.string.tracking_title);
        CharSequence contentTitle = title;
        if (contentTitle != null && title.length() > 5120) {
            contentTitle = title.subSequence(0, 5120);
        }
        String text = getString(R.string.tracking_text);
        CharSequence contentText = text;
        if (contentText != null && text.length() > 5120) {
            contentText = text.subSequence(0, 5120);
        }
        // FLAG_ONGOING_EVENT keeps the user from swiping it away, and FLAG_ONLY_ALERT_ONCE keeps
        // the re-posts from later start commands silent.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
        Bundle extras = new Bundle();
        Notification.Builder builder;
        if (sdkInt >= Build.VERSION_CODES.O) {
            builder = ApiCompat.createBuilder(this, FOREGROUND_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView).setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults)
                .setContentTitle(contentTitle).setContentText(contentText).setContentInfo(null).setContentIntent(content)
                .setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setLargeIcon((Bitmap) null).setNumber(0).setProgress(0, 0, false);
        // Low priority only matters below O; on O and later the channel's importance applies
        // instead.
        builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_LOW);
        Iterator actionIterator = actions.iterator();
        if (actionIterator.hasNext()) {
            j_2.g(actionIterator.next());
            throw null;
        }
        builder.setShowWhen(true);
        builder.setLocalOnly(false).setGroup(null).setGroupSummary(false).setSortKey(null);
        // VISIBILITY_PRIVATE hides the title and text on a secure lock screen.
        builder.setCategory(Notification.CATEGORY_SERVICE).setColor(color).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(null).setSound(notification.sound, notification.audioAttributes);
        if (sdkInt < Build.VERSION_CODES.P) {
            int size = persons.size();
            ArrayList personUris = new ArrayList<>(size);
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                j_2.g(personIterator.next());
                throw null;
            }
            allPeople = ListUtils.merge(personUris, people);
        }
        if (allPeople != null && !allPeople.isEmpty()) {
            for (String person : (List<String>) allPeople) {
                builder.addPerson(person);
            }
        }
        Bundle builderExtras;
        if (invisibleActions.size() > 0) {
            builderExtras = new Bundle();
            Bundle carExtensions = builderExtras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle carExtensionsCopy = new Bundle(carExtensions);
            Bundle invisibleBundle = new Bundle();
            if (invisibleActions.size() > 0) {
                j_2.g(invisibleActions.get(0));
                throw null;
            }
            carExtensions.putBundle("invisible_actions", invisibleBundle);
            carExtensionsCopy.putBundle("invisible_actions", invisibleBundle);
            builderExtras.putBundle("android.car.EXTENSIONS", carExtensions);
            extras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        } else {
            builderExtras = null;
        }
        builder.setExtras(builderExtras).setRemoteInputHistory((CharSequence[]) null);
        if (sdkInt >= Build.VERSION_CODES.O) {
            ApiCompat.applyGroupAlertBehavior(ApiCompat.applyTimeout(ApiCompat.applyShortcutId(
                    ApiCompat.applySettingsText(ApiCompat.applyBadgeIconType(builder)))));
            // This check passes for the constant id, so on O and later the per-notification sound,
            // defaults, lights and vibration are cleared and only the channel's settings apply.
            if (!TextUtils.isEmpty(FOREGROUND_CHANNEL_ID)) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (sdkInt >= Build.VERSION_CODES.P) {
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                j_2.g(personIterator.next());
                throw null;
            }
        }
        if (sdkInt >= Build.VERSION_CODES.Q) {
            NotificationApi29.allowSystemActions(builder, true);
            NotificationApi29.applyBubbleMetadata(builder);
        }
        Notification built = builder.build();
        if (sdkInt >= Build.VERSION_CODES.Q) {
            e0_2.r(this, built);
        } else {
            startForeground(NOTIFICATION_ID, built);
        }
    }

    /**
     * Registers this service on the main looper for GPS and network separately; each has its own
     * try, so a refusal from one provider does not stop the other from being registered. With both
     * registered, fixes of both kinds reach onLocationChanged and go through the same filter.
     */
    public final void startLocationUpdates() {
        // Kept in the field so stopTracking and onDestroy can remove the registration.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) return;
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_REQUEST_INTERVAL_MS, 0f, this, Looper.getMainLooper());
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // GPS refused (approximate location only on some versions); the network is still tried.
        }
        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_REQUEST_INTERVAL_MS, 0f, this, Looper.getMainLooper());
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // Permission revoked or no usable provider.
        }
    }

    /**
     * Ends a run: removing updates first stops new fixes, the pending stop timer is cancelled, and
     * the listener is told only when a run was actually active, so a second call or the later
     * onDestroy posts no repeat notice. stopForeground removes the notification before stopSelf.
     */
    public final void stopTracking() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (Exception e) {
            }
        }
        mainHandler.removeCallbacks(stopTask);
        boolean wasTracking = isTracking;
        isTracking = false;
        if (wasTracking) {
            MainActivityCallbacks listener = trackingListener;
            if (listener != null) {
                mainHandler.post(new TrackingStateRunnable(listener, false, 1));
            }
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public final void onDestroy() {
        // When the service is destroyed without stopTracking having run, this clears the flag and
        // informs the listener; after stopTracking the flag is already false and nothing is
        // posted.
        if (isTracking) {
            isTracking = false;
            MainActivityCallbacks listener = trackingListener;
            if (listener != null) {
                mainHandler.post(new TrackingStateRunnable(listener, false, 1));
            }
        }
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (Exception e) {
            }
        }
        mainHandler.removeCallbacks(stopTask);
        // shutdownNow interrupts a running task and discards queued ones, so bodies not yet
        // handled when the service is destroyed are dropped.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Rejects a fix whose accuracy radius is over twice the last accepted one and whose fix
        // time is under 20 s later: last 8 m, new 20 m at 5 s is dropped; the same 20 m fix at 25
        // s is kept. lastLocation is not updated on rejection, so later fixes are still compared
        // with the good one, including a network fix arriving after a GPS fix.
        if (lastLocation != null
                && location.getAccuracy() > lastLocation.getAccuracy() * 2
                && location.getTime() - lastLocation.getTime() < 20 * 1000L) {
            return; // screen out a sudden wild outlier (GPS spike)
        }
        lastLocation = location;
        // Wall-clock time, not the fix's own time, drives both throttles.
        long now = System.currentTimeMillis();
        long sinceLastSent = now - lastSentTime;
        if (sinceLastSent < MIN_UPDATE_INTERVAL_MS) return;
        // Skip uploads while standing still, unless the last one is too old.
        Location previous = lastSentLocation;
        // Example: 30 s since the last send and 10 m moved is skipped; at 45 s or more, or after
        // moving 15 m or more, it is sent. With no previous send this check does not apply.
        if (previous != null && sinceLastSent < MAX_SILENT_INTERVAL_MS
                && location.distanceTo(previous) < MOVEMENT_THRESHOLD_METERS) return;
        // Recorded before the cookie check and the hand-off, so the throttles count from this
        // attempt whatever its outcome.
        lastSentLocation = location;
        lastSentTime = now;

        // Reads what the WebView cookie store holds for MainActivity.appUrl(); these cookies
        // travel with the body to the worker.
        String cookies = CookieManager.getInstance().getCookie(MainActivity.appUrl());
        if (cookies == null || cookies.isEmpty()) {
            // No session cookie; stop tracking.
            stopTracking();
            return;
        }
        String id = deliveryId;
        // Stays "{}" if any put throws, for example JSONObject rejecting a NaN or infinite number;
        // the hand-off below still happens.
        String body = "{}";
        try {
            JSONObject json = new JSONObject();
            // A null deliveryId leaves the key out rather than sending null.
            if (id != null) json.put("deliveryId", id);
            json.put("lat", location.getLatitude());
            json.put("lng", location.getLongitude());
            // Accuracy is rounded to whole meters, 12.6 becoming 13; heading and speed are added
            // only when the fix carries them.
            if (location.hasAccuracy()) json.put("accuracy", Math.round(location.getAccuracy()));
            if (location.hasBearing()) json.put("heading", location.getBearing());
            if (location.hasSpeed()) json.put("speed", location.getSpeed());
            // capturedAt is the current UTC time as ISO-8601 with milliseconds and a literal Z,
            // taken when the body is built rather than from location.getTime(); a new formatter
            // per call means no SimpleDateFormat instance is shared between threads.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            json.put("capturedAt", format.format(new Date()));
            body = json.toString();
        } catch (Exception e) {
        }
        // The body and cookies go to the single-thread executor, keeping the work in n_2 off the
        // main looper where this callback runs.
        executor.execute(new n_2(this, body, cookies, 1));
    }

    @Override
    public final void onProviderEnabled(String provider) {
        // When this fires during a run, both providers are requested again, which registers any
        // enabled provider that was off earlier; after a stop, isTracking is false and nothing is
        // registered.
        if (isTracking) startLocationUpdates();
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
