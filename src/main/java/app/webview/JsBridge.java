/*
 * Methods that the page's JavaScript calls through the WebView. appVersion and isTracking answer
 * at once, while print, startTracking and stopTracking only post work to the activity's UI thread
 * and return before that work runs.
 */
package app.webview;

import android.webkit.JavascriptInterface;

import androidx.activity.d_2;

import com.belvitia.rider.LocationService;
import com.belvitia.rider.MainActivity;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @JavascriptInterface public String appVersion() {
        // Installed version name, or "1" if it can't be read.
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception unused) {
            return "1";
        }
    }

    @JavascriptInterface public boolean isTracking() {
        // Reads a static field on LocationService, so every bridge instance gives the same answer.
        return LocationService.isTracking;
    }

    @JavascriptInterface public void print(String title) {
        // Mode 1 selects BridgeTask's print branch.
        this.activity.runOnUiThread(new BridgeTask(this, title, 1));
    }

    @JavascriptInterface public void startTracking(String riderId) {
        this.activity.runOnUiThread(new BridgeTask(this, riderId, 0));
    }

    @JavascriptInterface public void stopTracking() {
        this.activity.runOnUiThread(new d_2(15, this));
    }
}
