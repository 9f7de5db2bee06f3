package app.webview;

import android.Manifest;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.activity.result.b_2;
import androidx.activity.result.c_2;

import callbacks.ConditionCallback;
import callbacks.ObjectCallback;

import com.belvitia.rider.MainActivity;
import com.belvitia.rider.R;

import java.util.Map;

import splash.SplashCondition;

/**
 * One object serves several MainActivity callback roles. In b(), mode 0 handles a file chooser
 * result and any other mode handles a permission result map.
 */
public final class MainActivityCallbacks implements c_2, SplashCondition, ConditionCallback, ObjectCallback {

    public final int mode;
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean shouldKeepSplash() {
        // elapsedRealtime ignores wall-clock changes, so the cap can't be shifted. For example, if
        // the splash starts at 10000 ms, it drops at 13500 ms even while pageReady is still false.
        // Keep the splash up until the page is ready or 3.5 s have passed.
        return !activity.pageReady && SystemClock.elapsedRealtime() - activity.splashStartTime < 3500;
    }

    @Override
    public final void b(Object obj) {
        switch (mode) {
            case 0:
                {
                    b_2 result = (b_2) obj;

                    // Hand the chooser's result back to the page's file input.
                    if (activity.fileChooserCallback != null) {
                        Uri[] uris = WebChromeClient.FileChooserParams.parseResult(result.a, result.b);
                        activity.fileChooserCallback.onReceiveValue(uris);
                        // WebView expects one value per file chooser request, and clearing the
                        // callback prevents a second delivery.
                        activity.fileChooserCallback = null;
                    }
                    break;
                }
            default:
                {
                    // Keys are permission names. A permission missing from the map counts as
                    // denied, since Boolean.TRUE.equals(null) is false.
                    Map map = (Map) obj;

                    // Geolocation is allowed if either fine or coarse access was granted.
                    boolean granted = Boolean.TRUE.equals(map.get(Manifest.permission.ACCESS_FINE_LOCATION))
                            || Boolean.TRUE.equals(map.get(Manifest.permission.ACCESS_COARSE_LOCATION));
                    GeolocationPermissions.Callback geoCb = activity.geolocationCallback;
                    if (geoCb != null) {
                        // Passing false for retain means the decision isn't remembered, so the
                        // next geolocation request from the page is decided afresh.
                        geoCb.invoke(activity.geolocationOrigin, granted, false);
                        activity.geolocationCallback = null;
                    }
                    // A tracking start that waited on the permission — only begin it if granted.
                    String pending = activity.pendingTrackingId;
                    if (pending != null) {
                        // The pending id is cleared before the grant check, so a denied start is
                        // dropped rather than retried on a later result.
                        activity.pendingTrackingId = null;
                        if (granted) {
                            activity.startTrackingFor(pending);
                        }
                    }
                    if (!granted) {
                        Toast.makeText(activity, R.string.location_needed, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
        }
    }
}
