package app.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.belvitia.rider.MainActivity;
import com.belvitia.rider.R;

import java.net.URISyntaxException;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {

        // The page reached "ready" — web content is now safe to reveal.
        activity.pageReady = true;

        // On trusted pages, route window.print() to the native print bridge.
        if (MainActivity.isTrustedUrl(url)) {
            // Each navigation gives the page a new window object, so this override is injected
            // again after every trusted page. The JS try/catch swallows bridge errors.
            webView.evaluateJavascript("window.print=function(){try{MaitriRider.print(document.title)}catch(e){}};", null);
        }
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {

        // Only act on errors for the main page (not images/scripts).
        if (webResourceRequest.isForMainFrame()) {
            // Only main-frame failures swap in the offline view. Failed images or scripts leave
            // the page as it is.
            // Mark ready so the splash drops and the offline screen shows.
            activity.pageReady = true;
            activity.webView.setVisibility(View.GONE);
            activity.offlineView.setVisibility(View.VISIBLE);
            activity.swipeRefresh.setRefreshing(false);
            activity.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        String url = webResourceRequest.getUrl().toString();
        // Stays false only for a null url. Every other path that doesn't return early ends by
        // setting it true.
        boolean handled = false;

        // Return false ⇒ load in WebView (trusted web URLs).
        // Return true  ⇒ handle externally (tel, mailto, any other scheme, …).
        if (url != null) {
            Uri uri = Uri.parse(url);
            // The scheme is lowercased so that "HTTPS" matches. A missing scheme becomes "",
            // matches no branch, and is still consumed with nothing opened.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            if (scheme.equals("intent")) {
                try {
                    // URI_INTENT_SCHEME parses the "intent:" URI syntax.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // BROWSABLE limits resolution to activities that accept links opened from a
                    // browser.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Strip component/selector so the intent resolves against any app, not just ours.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException unused) {
                        // Target app not installed — fall back to the intent's fallback URL,
                        // in the WebView for our own web URLs and externally for other web URLs.
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (fallbackUrl != null) {
                            Uri fallback = Uri.parse(fallbackUrl);
                            String fallbackScheme = fallback.getScheme() == null ? "" : fallback.getScheme().toLowerCase();
                            // Only http or https fallbacks are followed. Any other fallback scheme
                            // is dropped silently.
                            if (fallbackScheme.equals("http") || fallbackScheme.equals("https")) {
                                if (MainActivity.isTrustedUrl(fallbackUrl)) {
                                    activity.webView.loadUrl(fallbackUrl);
                                } else {
                                    try {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, fallback));
                                    } catch (ActivityNotFoundException unusedFallback) {
                                    }
                                }
                            }
                        }
                    }
                } catch (URISyntaxException unused2) {
                }
            } else if (scheme.equals("upi") || scheme.equals("tez") || scheme.equals("phonepe") || scheme.equals("paytmmp")) {
                // Payment schemes go to whichever installed app claims them. When none does, the
                // user sees a toast instead of nothing.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException unused3) {
                    Toast.makeText(activity, R.string.no_upi_app, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = null;
                if (scheme.equals("tel")) {
                    // DIAL opens the dialer with the number filled in and does not place the call.
                    intent = new Intent(Intent.ACTION_DIAL, uri);
                } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("whatsapp") || scheme.equals("sms")) {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                } else if (scheme.equals("http") || scheme.equals("https")) {
                    // Trusted web URLs stay in the WebView. Any other http(s) URL opens externally
                    // and the WebView load is cancelled.
                    if (MainActivity.isTrustedUrl(url)) {
                        return false;
                    }
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException unused4) {
                    }
                }
                if (intent != null) {
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException unused5) {
                    }
                }
            }
            // Reached for every URL that isn't trusted http(s), including unknown schemes that
            // nothing handled.
            handled = true;
        }
        return handled;
    }
}
