/*
 * Reaches the WebView through listener.activity and hands tracking to the page as the literal true
 * or false.
 */
package tracking;

import android.webkit.WebView;

import app.webview.MainActivityCallbacks;

import com.belvitia.rider.MainActivity;

/** Runs on the UI thread: tells a trusted page whether tracking is on. */
public final class TrackingStateRunnable implements Runnable {
    public final MainActivityCallbacks listener;
    public final boolean tracking;
    public final int mode;

    public TrackingStateRunnable(MainActivityCallbacks listener, boolean tracking, int mode) {
        this.listener = listener;
        this.tracking = tracking;
        this.mode = mode;
    }

    @Override
    public final void run() {
        WebView webView = listener.activity.webView;
        // webView stays null until the activity's onCreate assigns it; pages of other origins get
        // nothing, so their last known state stays as it was.
        if (webView != null && MainActivity.isTrustedUrl(webView.getUrl())) {
            // The && guard skips the call when the page defines no onTrackingChanged, so no script
            // error is raised.
            webView.evaluateJavascript("window.onTrackingChanged&&window.onTrackingChanged(" + tracking + ")", null);
        }
    }
}
