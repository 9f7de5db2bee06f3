/*
 * Runs LocationService under Robolectric against a local HttpServer. setUp starts the server on a
 * free port, points rider.url at it, grants fine location, sets a session cookie and enables the
 * GPS and network providers. Each test starts the service through start, then feeds it fixes
 * directly or through the shadow location manager, or runs n_2 uploads. It checks the server's
 * received lines, the service's fields and, through assertStopped, a full stop. Stops and state
 * messages are posted to the main looper, so tests idle it before asserting.
 */
package com.belvitia.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.emoji2.text.n_2;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** The tracking service against a small server of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationServiceTest.ShadowGpsNeedsFineLocation.class)
public class LocationServiceTest {
    /**
     * Written by the server's thread and read by the test thread, hence a concurrent list; each
     * entry is the Cookie header, a space, then the body.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * The status the server answers with; volatile because the test changes it between uploads
     * while the server thread reads it. 204 is a 2xx with no body.
     */
    private volatile int answer = 204;
    private HttpServer server;
    private Application app;
    private ShadowLocationManager locations;
    private LocationService service;

    @Before
    public void setUp() throws Exception {
        // Static fields outlive a test, so they are reset before each one.
        LocationService.isTracking = false;
        LocationService.trackingListener = null;
        // Port 0 lets the system pick a free port, which is read back below for rider.url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/rider/location", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("Cookie") + " " + new String(exchange.getRequestBody().readAllBytes()));
            // A length of -1 tells the server the response has no body.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
        // Ends with a slash because the upload path is appended to it.
        System.setProperty("rider.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        app = RuntimeEnvironment.getApplication();
        // Only fine location is granted here; the permission test later denies it and grants
        // coarse.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Set on the same address the service posts to, so uploads carry this session cookie.
        CookieManager.getInstance().setCookie(MainActivity.appUrl(), "session=abc");
        locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Cleared so that later tests fall back to the built-in address.
        System.clearProperty("rider.url");
    }

    @Test
    public void trackingGoesForegroundListensAndUploadsEachKeptFix() throws Exception {
        start(new Intent(app, LocationService.class).putExtra("deliveryId", "d-1"));
        assertTrue(LocationService.isTracking);
        assertEquals(42, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("delivery_location", shadowOf(service).getLastForegroundNotification().getChannelId());
        // The service itself is the LocationListener.
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(service));

        // simulateLocation delivers through the main looper, hence the idle; uploadsDone then
        // waits for the upload on the worker.
        locations.simulateLocation(fix(12.97, 77.59, 8, 0));
        shadowOf(Looper.getMainLooper()).idle();
        uploadsDone();
        assertEquals(1, received.size());
        String upload = received.get(0);
        // Only the prefix is fixed: the cookie, then deliveryId from the start intent's extra,
        // then the fix's fields; whatever follows accuracy is not checked.
        assertTrue(upload, upload.startsWith("session=abc {\"deliveryId\":\"d-1\",\"lat\":12.97,\"lng\":77.59,\"accuracy\":8,"));
    }

    @Test
    public void fixesAreScreenedAndThrottled() {
        start(new Intent(app, LocationService.class));
        Location first = fix(12.97, 77.59, 10, 0);
        // The first fix is sent at once, as nothing has been sent before.
        service.onLocationChanged(first);
        assertSame(first, service.lastSentLocation);
        // A fix over twice as rough within 20 s is an outlier, and is not kept.
        service.onLocationChanged(fix(12.98, 77.59, 25, 19_000));
        assertSame(first, service.lastLocation);
        // Within 15 s nothing is sent, however far the rider moved.
        service.onLocationChanged(fix(12.98, 77.59, 10, 5_000));
        assertSame(first, service.lastSentLocation);
        // Under 15 m moved is sent only once 45 s have passed.
        service.lastSentTime -= 20_000;
        service.onLocationChanged(fix(12.97005, 77.59, 10, 25_000));
        assertSame(first, service.lastSentLocation);
        // Another 25 s makes 45 s in all, so the same small step is sent now.
        service.lastSentTime -= 25_000;
        Location still = fix(12.97005, 77.59, 10, 50_000);
        service.onLocationChanged(still);
        assertSame(still, service.lastSentLocation);
        // Moved 15 m or more, it is sent after 15 s.
        service.lastSentTime -= 16_000;
        // 0.00045 degree from still is about 50 m, and the last send is 16 s old, so this fix is
        // sent.
        Location moved = fix(12.9705, 77.59, 10, 66_000);
        service.onLocationChanged(moved);
        assertSame(moved, service.lastSentLocation);
    }

    @Test
    public void successClearsFailuresAndARefusedSessionStopsTracking() throws Exception {
        start(new Intent(app, LocationService.class));
        // A preset streak shows that a single 2xx answer clears it.
        service.failureCount = 3;
        service.onLocationChanged(fix(12.97, 77.59, 8, 0));
        uploadsDone();
        assertEquals(0, service.failureCount);
        answer = 403;
        // Run on the test thread with a 403 answer; the stop it posts runs when the main looper
        // idles.
        new n_2(service, "{}", "session=abc", 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertStopped();
    }

    @Test
    public void theTenthFailureInARowStopsTracking() {
        start(new Intent(app, LocationService.class));
        answer = 500;
        // Nine 500 answers bring failureCount to 9, one short of the limit.
        for (int i = 0; i < 9; i++) new n_2(service, "{}", "session=abc", 1).run();
        // With the server stopped, the tenth upload ends in an IOException, which counts the same
        // as a bad status.
        server.stop(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LocationService.isTracking);
        new n_2(service, "{}", "session=abc", 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, service.failureCount);
        assertStopped();
    }

    @Test
    public void trackingStateReachesATrustedPage() {
        // Building the activity first makes it LocationService's trackingListener, which setUp had
        // cleared.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        start(new Intent(app, LocationService.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onTrackingChanged&&window.onTrackingChanged(true)", shadowOf(activity.webView).getLastEvaluatedJavascript());
        // The STOP action goes straight to onStartCommand; start id 2 follows the id 1 that start
        // uses.
        service.onStartCommand(new Intent(app, LocationService.class).setAction("com.belvitia.rider.STOP"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onTrackingChanged&&window.onTrackingChanged(false)", shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertStopped();
        // After the page leaves the app's origin it gets no message, so the last script is still
        // the false sent on stopping.
        activity.webView.loadUrl("https://other.example/");
        start(new Intent(app, LocationService.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onTrackingChanged&&window.onTrackingChanged(false)", shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void trackingStopsWithoutPermissionOrCookieAndAfterFourHours() {
        // Without any location permission, the service stops during its first start command.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(new Intent(app, LocationService.class));
        assertStopped();

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse only: the shadow below refuses GPS, yet the service keeps its network listener.
        start(new Intent(app, LocationService.class));
        // With approximate location only, GPS is refused but the network still listens.
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(service));
        // With no session cookie, the next fix stops tracking instead of uploading.
        CookieManager.getInstance().removeAllCookies(null);
        service.onLocationChanged(fix(12.97, 77.59, 8, 0));
        assertStopped();

        start(new Intent(app, LocationService.class));
        // The four-hour limit runs on the main looper's clock: one second short it still tracks,
        // and at four hours it stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4).minusSeconds(1));
        assertTrue(LocationService.isTracking);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertStopped();
    }

    private void start(Intent intent) {
        // Creates the service and delivers the intent with flags 0 and start id 1, keeping the
        // instance for assertions.
        service = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1).get();
    }

    private void uploadsDone() throws Exception {
        // An empty task submitted after the uploads completes only after them on the service's
        // single worker, so get waits for every queued upload.
        service.executor.submit(() -> { }).get();
    }

    /**
     * A full stop: the static flag is off, stopSelf was called, and no provider has a listener
     * left.
     */
    private void assertStopped() {
        assertFalse(LocationService.isTracking);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    /**
     * A GPS fix whose time is in milliseconds; the tests pick times that land inside or outside
     * the 20 s outlier window.
     */
    private static Location fix(double lat, double lng, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    /** Refuses GPS without fine location, as Android before 12 does. */
    @Implements(LocationManager.class)
    public static class ShadowGpsNeedsFineLocation extends ShadowLocationManager {
        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener, Looper looper) {
            // Robolectric's LocationManager shadow checks no permission, so this adds the GPS
            // rule; every other case goes to the normal shadow and registers the listener.
            if (LocationManager.GPS_PROVIDER.equals(provider) && RuntimeEnvironment.getApplication()
                    .checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("gps needs ACCESS_FINE_LOCATION");
            }
            super.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
        }
    }
}
