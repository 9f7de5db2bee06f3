/*
 * Hosts the web app in a WebView and connects it to the platform: onCreate wires the clients, the
 * JavaScript bridge, pull-to-refresh, the offline view and a pre-draw splash hold, and then loads
 * appUrl. Two ResultLauncher objects route answers back. onActivityResult hands chooser results to
 * one, and onRequestPermissionsResult hands a permission map to the other. Tracking starts and
 * stops by sending intents to LocationService, and a rider id waits in pendingTrackingId while
 * location permission is being asked for.
 */
package com.belvitia.rider;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.activity.result.b_2;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.webview.ExternalDownloadListener;
import app.webview.ExternalLinkListener;
import app.webview.JsBridge;
import app.webview.MainActivityCallbacks;
import app.webview.MainChromeClient;
import app.webview.MainWebViewClient;

import compat.PermissionCompat;

import java.util.HashMap;
import java.util.Map;

/** The one screen: the couriers' web app in a WebView, with the MaitriRider bridge. */
public class MainActivity extends Activity {
    /**
     * Fine first, coarse second; startTrackingFor accepts either one, so approximate location
     * alone is enough to start tracking.
     */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public WebView webView;
    public View offlineView;
    public SwipeRefreshLayout swipeRefresh;
    public ProgressBar progressBar;
    /**
     * Set from the clients' callbacks once progress reaches 100 or a page finishes.
     */
    public boolean pageReady;
    /**
     * Taken from elapsedRealtime, so time asleep counts too; the splash is released 3.5 s after it
     * even without a page.
     */
    public long splashStartTime;
    /**
     * Held between opening a chooser and its result, then cleared once the page is answered.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    /**
     * The prompt's callback and its origin, kept while the permission request is out and cleared
     * once the page is answered.
     */
    public GeolocationPermissions.Callback geolocationCallback;
    public String geolocationOrigin;
    /**
     * The rider id waiting for the permission answer; a second start before the answer replaces
     * it, and a denial clears it.
     */
    public String pendingTrackingId;
    public ResultLauncher permissionLauncher;
    public ResultLauncher fileChooserLauncher;

    /** The web app's URL: the setting rider.url (a system property), read at each use. */
    public static String appUrl() {
        // Falls back to the built-in address when the property is unset; paths such as the upload
        // endpoint are appended directly, so the value must end with a slash.
        return System.getProperty("rider.url", "https://courier-app.example/");
    }

    /** True for pages of the app's own origin: its scheme, host and port. */
    public static boolean isTrustedUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        Uri app = Uri.parse(appUrl());
        // Path, query and fragment are ignored. getPort is -1 when no port is written, so an
        // explicit :443 does not match an address without one. Userinfo is not part of the host:
        // with the app host before @ and another host after it, getHost returns the other host and
        // the check fails.
        return app.getScheme().equalsIgnoreCase(uri.getScheme())
                && app.getHost().equalsIgnoreCase(uri.getHost())
                && app.getPort() == uri.getPort();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before the layout is inflated, so the splash limit counts from creation.
        splashStartTime = SystemClock.elapsedRealtime();
        // The same object answers the splash check and later becomes
        // LocationService.trackingListener.
        MainActivityCallbacks callbacks = new MainActivityCallbacks(this, 2);
        setContentView(R.layout.activity_main);
        // The first frame waits while the splash should stay.
        View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Returning false cancels this frame and asks for another pre-draw pass, so the
                // check repeats on every frame until the splash may go.
                if (callbacks.shouldKeepSplash()) return false;
                // Removed once passed, so later frames draw without the check and the splash
                // cannot come back.
                content.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
        webView = findViewById(R.id.web_view);
        offlineView = findViewById(R.id.offline_view);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        progressBar = findViewById(R.id.progress_bar);
        // Codes 0 and 1 must differ, because onActivityResult and onRequestPermissionsResult pick
        // their launcher by code.
        fileChooserLauncher = new ResultLauncher(this, 0, new MainActivityCallbacks(this, 0));
        permissionLauncher = new ResultLauncher(this, 1, new MainActivityCallbacks(this, 1));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setWebChromeClient(new MainChromeClient(this));
        webView.setDownloadListener(new ExternalDownloadListener(this));
        // Added before loadUrl so the first page already sees the interface; every page can reach
        // it, and the tests show the bridge refusing printing and tracking for other origins.
        webView.addJavascriptInterface(new JsBridge(this), "MaitriRider");
        webView.setOnLongClickListener(v -> {
            WebView.HitTestResult hit = webView.getHitTestResult();
            // Returning false for anything but a link lets the WebView's own long-press handling
            // run; getExtra holds the link's address.
            if (hit == null || hit.getType() != WebView.HitTestResult.SRC_ANCHOR_TYPE) return false;
            new AlertDialog.Builder(this).setTitle(R.string.open_link_elsewhere).setMessage(hit.getExtra())
                    .setPositiveButton(R.string.open, new ExternalLinkListener(this, hit.getExtra()))
                    .setNegativeButton(android.R.string.cancel, null).show();
            return true;
        });
        swipeRefresh.setOnRefreshListener(webView::reload);
        offlineView.setOnClickListener(v -> {
            offlineView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.reload();
        });
        // Set before the first load so that state changes from the service reach this screen; the
        // field is static, so the most recently created activity receives them.
        LocationService.trackingListener = callbacks;
        webView.loadUrl(appUrl());
    }

    /** Starts LocationService for the rider when location is granted, else asks for it first. */
    public void startTrackingFor(String riderId) {
        // Either permission is enough; the service receives the id under the extra key deliveryId.
        if (PermissionCompat.checkSelfPermission(this, LOCATION_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
                || PermissionCompat.checkSelfPermission(this, LOCATION_PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED) {
            startForegroundService(new Intent(this, LocationService.class).putExtra("deliveryId", riderId));
        } else {
            // Only one id waits at a time; the answer arrives in onRequestPermissionsResult and
            // goes on to permissionLauncher.callback.
            pendingTrackingId = riderId;
            permissionLauncher.F(LOCATION_PERMISSIONS);
        }
    }

    public void stopTracking() {
        // Stopping is an intent as well: the STOP action tells the running service to end instead
        // of starting.
        startForegroundService(new Intent(this, LocationService.class).setAction("com.belvitia.rider.STOP"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the chooser's code is handled; the result code and the data travel together as one
        // b_2.
        if (requestCode == fileChooserLauncher.requestCode) {
            fileChooserLauncher.callback.b(new b_2(resultCode, data));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers to any other request code are ignored.
        if (requestCode != permissionLauncher.requestCode) return;
        Map<String, Boolean> granted = new HashMap<>();
        // Bounded by both arrays, so unequal lengths cannot index past either one; an interrupted
        // request with empty arrays gives an empty map. Example: both location permissions
        // answered DENIED, GRANTED give fine=false and coarse=true.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            granted.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        permissionLauncher.callback.b(granted);
    }
}
