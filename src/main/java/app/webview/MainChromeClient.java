package app.webview;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.belvitia.rider.MainActivity;

import compat.PermissionCompat;

public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Untrusted origins are refused before any permission is checked or requested. Retain is
        // false, so the refusal isn't stored either.
        if (!MainActivity.isTrustedUrl(origin)) {
            callback.invoke(origin, false, false);
            return;
        }
        // Only allow geolocation for our own app domain — anyone else is denied.
        // Fine or coarse access alone is enough to answer the page at once, with no system prompt.
        if (PermissionCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || PermissionCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
        } else {
            // Hold the request, then ask for location permission; resolve it on grant.
            activity.geolocationOrigin = origin;
            // The origin and callback wait on the activity. The permission result branch in
            // MainActivityCallbacks reads them, invokes the callback and clears it.
            activity.geolocationCallback = callback;
            activity.permissionLauncher.F(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        }
    }

    @Override
    public final void onProgressChanged(WebView webView, int newProgress) {
        if (newProgress < 100) {
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.progressBar.setProgress(newProgress, true);
        } else {
            // At 100 the bar hides and any pull-to-refresh spinner stops. 100 also passes the 70
            // threshold below, so pageReady is set too.
            activity.progressBar.setVisibility(View.GONE);
            activity.swipeRefresh.setRefreshing(false);
        }
        // From 70% on, treat the page as ready to reveal.
        if (newProgress >= 70) activity.pageReady = true;
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Cancel any chooser still pending from a previous request.
        if (activity.fileChooserCallback != null) {
            activity.fileChooserCallback.onReceiveValue(null);
        }
        // The callback is stored before launching so the result handler can find it when the
        // chooser returns.
        activity.fileChooserCallback = valueCallback;
        try {
            activity.fileChooserLauncher.F(fileChooserParams.createIntent());
        } catch (ActivityNotFoundException unused) {
            // No app handles the chooser intent, so the stored callback is dropped and false is
            // returned, leaving the request unhandled by this client.
            activity.fileChooserCallback = null;
            return false;
        }
        return true;
    }
}
