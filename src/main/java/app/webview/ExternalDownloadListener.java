package app.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import com.belvitia.rider.MainActivity;

/**
 * Sends every WebView download to another app through ACTION_VIEW. The user agent, headers, MIME
 * type and length are ignored, and this app saves nothing itself.
 */
public final class ExternalDownloadListener implements DownloadListener {
    public final MainActivity activity;

    public ExternalDownloadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // Hand downloads to an external app that can view the URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            /* no browser/handler installed — nothing more to do */
        }
    }
}
