/*
 * Carries out a page request on the UI thread after JsBridge posts it. Mode 0 starts tracking for
 * the given text, and any other mode prints the WebView's current content. Each branch reads the
 * WebView's URL when it runs, not when the task was posted, and acts only if
 * MainActivity.isTrustedUrl accepts that URL.
 */
package app.webview;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;

import com.belvitia.rider.MainActivity;
import com.belvitia.rider.R;

public final class BridgeTask implements Runnable {
    public final String text;
    public final int mode;
    public final JsBridge bridge;

    public BridgeTask(JsBridge bridge, String text, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public final void run() {
        // JsBridge passes 0 for startTracking and 1 for print. Any value other than 0 reaches the
        // print branch.
        switch (mode) {
            case 0:
                {

                    // Allowed only while a trusted page is loaded.
                    MainActivity activity = bridge.activity;
                    if (MainActivity.isTrustedUrl(activity.webView.getUrl())
                            && !activity.isFinishing()) {
                        activity.startTrackingFor(text);
                    }
                    break;
                }
            default:
                {
                    // Only allow printing from our own trusted domain.
                    MainActivity activity = bridge.activity;
                    if (MainActivity.isTrustedUrl(activity.webView.getUrl())) {
                        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                        if (printManager != null) {
                            // A null or empty title falls back to the app name, so print("") names
                            // the job after the app.
                            String title = (text == null || text.isEmpty()) ? activity.getString(R.string.app_name) : text;
                            printManager.print(title, activity.webView.createPrintDocumentAdapter(title), new PrintAttributes.Builder().build());
                        }
                    }
                    break;
                }
        }
    }
}
