/*
 * Builds a fresh MainActivity for each test and drives the WebView's chrome client, WebView
 * client, download listener and JavaScript bridge by calling their callbacks directly, as the page
 * or the system would. Results are read back from Robolectric: the shadow WebView's last loaded
 * URL and evaluated script, the activities and services started on ShadowApplication, requested
 * permissions, toasts and dialogs. Two shadows replace
 * WebChromeClient.FileChooserParams.parseResult and PrintManager.print. Static state shared by all
 * tests, LocationService.isTracking and the printed list, is reset in start.
 */
package com.belvitia.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.webview.ExternalDownloadListener;
import app.webview.JsBridge;
import app.webview.MainChromeClient;
import app.webview.MainWebViewClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The screen as the page and the system see it: the bridge, the clients' callbacks, results. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.ShadowFileChooserParams.class, MainActivityTest.ShadowPrintManager.class})
public class MainActivityTest {
    // Matches appUrl's built-in default, since no test here sets rider.url.
    private static final String APP = "https://courier-app.example/";
    // Same order as the activity's request, fine first and then coarse; the grant arrays below
    // line up with it.
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private MainActivity activity;
    private ShadowWebView web;
    private MainChromeClient chrome;
    private MainWebViewClient client;
    private JsBridge bridge;
    private ShadowApplication app;

    @Before
    public void start() {
        // Static state is reset so that one test's tracking flag or print jobs cannot leak into
        // the next.
        LocationService.isTracking = false;
        ShadowPrintManager.printed.clear();
        // setup runs the activity through onCreate and resume, so the page load and all clients
        // are in place.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(activity.webView);
        chrome = (MainChromeClient) web.getWebChromeClient();
        client = (MainWebViewClient) web.getWebViewClient();
        // Fetched under the name the activity registered it with, then cast to the bridge type.
        bridge = (JsBridge) web.getJavascriptInterface("MaitriRider");
        app = shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    @Test
    public void startShowsTheWebAppAndHoldsTheSplashUntilThePageIsReady() {
        assertEquals(APP, web.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertTrue(web.getDownloadListener() instanceof ExternalDownloadListener);
        // True means a pre-draw listener cancelled the frame, so the splash is still held before
        // any progress.
        assertTrue(keepsSplash());
        // Progress 70 is enough to release it.
        chrome.onProgressChanged(activity.webView, 70);
        assertFalse(keepsSplash());
    }

    @Test
    public void splashDropsAfterThreeAndAHalfSecondsWithoutThePage() {
        // Advances the clock to 3499 ms after splashStartTime; one more millisecond reaches 3500
        // and releases the splash while pageReady stays false.
        ShadowSystemClock.advanceBy(Duration.ofMillis(activity.splashStartTime + 3499 - SystemClock.elapsedRealtime()));
        assertTrue(keepsSplash());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertFalse(keepsSplash());
        assertFalse(activity.pageReady);
    }

    @Test
    public void progressDrivesTheBarAndPullToRefreshReloadsUntilDone() throws Exception {
        chrome.onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(40, activity.progressBar.getProgress());
        assertFalse(activity.pageReady);

        activity.swipeRefresh.setRefreshing(true);
        // SwipeRefreshLayout has no getter for its listener, so reflection reads the private
        // mListener field; if that field is renamed, only this test breaks.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefresh)).onRefresh();
        assertEquals(1, web.getReloadInvocations());
        // Progress 100 hides the bar, ends the refresh spinner and marks the page ready.
        chrome.onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertFalse(activity.swipeRefresh.isRefreshing());
        assertTrue(activity.pageReady);
    }

    @Test
    public void pageFinishedOverridesPrintOnTrustedPagesOnly() {
        // Any finished page counts as ready, but script is injected only into pages of the app's
        // origin.
        client.onPageFinished(activity.webView, "https://other.example/");
        assertTrue(activity.pageReady);
        assertNull(web.getLastEvaluatedJavascript());
        client.onPageFinished(activity.webView, APP + "orders");
        // Only the start of the injected print override is fixed.
        assertTrue(web.getLastEvaluatedJavascript().startsWith("window.print=function(){try{MaitriRider.print("));
    }

    @Test
    public void mainFrameErrorShowsOfflineViewAndATouchReloads() {
        // A failed subresource is ignored; only a main-frame failure swaps in the offline view.
        // The error argument may be null here.
        client.onReceivedError(activity.webView, request(APP + "logo.png", false), null);
        assertEquals(View.GONE, activity.offlineView.getVisibility());
        client.onReceivedError(activity.webView, request(APP, true), null);
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.VISIBLE, activity.offlineView.getVisibility());

        // A touch on the offline view brings back the WebView and reloads once.
        activity.offlineView.performClick();
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.offlineView.getVisibility());
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void trustedLinksStayAndOtherWebLinksOpenElsewhere() {
        // false keeps the navigation inside the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(APP + "orders", true)));
        assertNull(app.getNextStartedActivity());
        // A host that merely begins with the app's host is another origin, so it goes to an
        // outside app.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://courier-app.example.evil.example/", true)));
        assertEquals(Uri.parse("https://courier-app.example.evil.example/"), app.getNextStartedActivity().getData());
    }

    @Test
    public void otherSchemesGoToTheirApps() {
        // tel opens the dialer with DIAL, mailto opens with VIEW, and ftp is consumed with nothing
        // started.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:+911234", true)));
        assertEquals(Intent.ACTION_DIAL, app.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:a@b.example", true)));
        assertEquals(Intent.ACTION_VIEW, app.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("ftp://files.example/x", true)));
        assertNull(app.getNextStartedActivity());

        // From here Robolectric starts only intents that some activity can handle, so the
        // unhandled upi link ends in a toast.
        app.checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("upi://pay?pa=x@bank", true)));
        assertEquals(activity.getString(R.string.no_upi_app), ShadowToast.getTextOfLatestToast());
        // An intent URL whose browser_fallback_url, once percent-decoded, lies on the app's origin
        // is loaded in the WebView.
        client.shouldOverrideUrlLoading(activity.webView,
                request("intent://scan#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fcourier-app.example%2Fscan;end", true));
        assertEquals(APP + "scan", web.getLastLoadedUrl());
        // A fallback on another origin is not loaded, so the last loaded URL stays the previous
        // one.
        client.shouldOverrideUrlLoading(activity.webView,
                request("intent://scan#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fstore.example%2Fapp;end", true));
        assertEquals(APP + "scan", web.getLastLoadedUrl());
    }

    @Test
    public void downloadsGoToAnotherApp() {
        // Downloads are never fetched in the WebView; the URL goes out as a VIEW intent.
        web.getDownloadListener().onDownloadStart(APP + "receipt.pdf", "ua", "attachment", "application/pdf", 10);
        Intent intent = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(APP + "receipt.pdf"), intent.getData());
    }

    @Test
    public void longPressOnALinkOffersToOpenItElsewhere() {
        // A link hit whose extra is the link address; the long-click handler returns true and
        // shows the dialog.
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://maps.example/drop"));
        assertTrue(shadowOf(activity.webView).getOnLongClickListener().onLongClick(activity.webView));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's click handling, which is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("https://maps.example/drop"), app.getNextStartedActivity().getData());
    }

    @Test
    public void pageGeolocationAsksForLocationAndAnswersThePage() {
        List<Object> answers = new ArrayList<>();
        // The lambda records origin and allow, and fires only once the page is answered.
        chrome.onGeolocationPermissionsShowPrompt(APP, (origin, allow, retain) -> answers.add(origin + " " + allow));
        // With no permission granted yet, the prompt asks for location under request code 1 and
        // leaves the page waiting.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(answers.isEmpty());
        // One granted permission out of two is enough: the page is allowed and the stored callback
        // is cleared.
        activity.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(APP + " true"), answers);
        assertNull(activity.geolocationCallback);
    }

    @Test
    public void geolocationRefusesOtherOriginsAndAnswersAtOnceWhenGranted() {
        List<Object> answers = new ArrayList<>();
        // Another origin is refused at once, without asking the system.
        chrome.onGeolocationPermissionsShowPrompt("https://other.example/", (origin, allow, retain) -> answers.add(allow));
        // With coarse already granted, the app's origin is allowed at once; a null
        // getLastRequestedPermission shows nothing was asked.
        app.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(APP, (origin, allow, retain) -> answers.add(allow));
        assertEquals(List.of(false, true), answers);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void deniedLocationAnswersNoDropsTheWaitingTrackingAndSaysWhy() {
        List<Object> answers = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt(APP, (origin, allow, retain) -> answers.add(allow));
        // The page prompt and a tracking start both wait on the same permission request.
        activity.startTrackingFor("r-1");
        // One denial answers both: the page gets false, the waiting rider id is dropped, no
        // service starts and a toast explains why.
        activity.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(false), answers);
        assertNull(activity.pendingTrackingId);
        assertNull(app.getNextStartedService());
        assertEquals(activity.getString(R.string.location_needed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserResultReachesThePage() {
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        // true tells the WebView that the app will answer the callback later.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, new Params()));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/photo/1");
        // The result travels through onActivityResult, the chooser launcher's callback and the
        // shadowed parseResult to the page.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, received.get(0)[0]);
        // Cleared once the page is answered.
        assertNull(activity.fileChooserCallback);
    }

    @Test
    public void bridgeAnswersVersionAndTracking() {
        // appVersion is expected to give 1.0; isTracking reads LocationService's static flag on
        // each call.
        assertEquals("1.0", bridge.appVersion());
        assertFalse(bridge.isTracking());
        LocationService.isTracking = true;
        assertTrue(bridge.isTracking());
    }

    @Test
    public void bridgePrintsTrustedPagesOnly() {
        // The page is still on the app's origin, so printing reaches PrintManager under the given
        // title.
        bridge.print("Run sheet");
        assertEquals(List.of("Run sheet"), ShadowPrintManager.printed);
        // loadUrl makes the shadow report the other origin as the current page, so the second
        // print is dropped.
        activity.webView.loadUrl("https://other.example/");
        bridge.print("Other");
        assertEquals(List.of("Run sheet"), ShadowPrintManager.printed);
    }

    @Test
    public void bridgeStartsTrackingWithTheRiderIdWhenGranted() {
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location granted, the service starts at once, carrying the id as deliveryId.
        bridge.startTracking("r-7");
        Intent service = app.getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        assertEquals("r-7", service.getStringExtra("deliveryId"));
    }

    @Test
    public void trackingWaitsForThePermissionAndNeedsATrustedPage() {
        // Without permission the id waits, and no service starts until the answer comes.
        bridge.startTracking("r-8");
        assertEquals("r-8", activity.pendingTrackingId);
        assertNull(app.getNextStartedService());
        app.grantPermissions(LOCATION);
        // Both granted: the waiting id now starts the service.
        activity.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("r-8", app.getNextStartedService().getStringExtra("deliveryId"));

        activity.webView.loadUrl("https://other.example/");
        // From another origin the bridge ignores the call entirely.
        bridge.startTracking("r-9");
        assertNull(app.getNextStartedService());
    }

    @Test
    public void bridgeStopsTracking() {
        bridge.stopTracking();
        // Stopping is an intent with the STOP action to the same service.
        assertEquals("com.belvitia.rider.STOP", app.getNextStartedService().getAction());
    }

    @Test
    public void isTrustedUrlTakesOnlyTheAppsOrigin() {
        // Scheme and host compare case-insensitively, and path and query are ignored.
        assertTrue(MainActivity.isTrustedUrl("HTTPS://Courier-App.example/orders?x=1"));
        assertFalse(MainActivity.isTrustedUrl(null));
        // These fail on the scheme, on an explicit port, on userinfo before another host, and on a
        // subdomain.
        assertFalse(MainActivity.isTrustedUrl("http://courier-app.example/"));
        assertFalse(MainActivity.isTrustedUrl("https://courier-app.example:8443/"));
        assertFalse(MainActivity.isTrustedUrl("https://courier-app.example@evil.example/"));
        assertFalse(MainActivity.isTrustedUrl("https://sub.courier-app.example/"));
    }

    private boolean keepsSplash() {
        // dispatchOnPreDraw returns true when a listener cancels the draw, which is what holding
        // the splash does.
        return activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal request in which only the URL and the main-frame flag vary; it always reports
        // a user gesture and GET.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // Asks for images; createIntent gives a GET_CONTENT intent for image files.
    private static final class Params extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    /** Robolectric's parseResult throws; this gives the platform's answer for one picked file. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // A cancelled chooser, a missing Intent or an Intent without data all give null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    /** Robolectric has no print service; this keeps the titles of the jobs that are sent. */
    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        /**
         * Static because Robolectric creates the shadow instances itself; start clears it before
         * each test.
         */
        static final List<String> printed = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            printed.add(name);
            // Returns null, and the tests never use the job.
            return null;
        }
    }
}
