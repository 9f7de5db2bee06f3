/*
 * Dialog click listener that opens the URL it was built with through an ACTION_VIEW intent, and
 * does nothing when no app can handle it.
 */
package app.webview;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.belvitia.rider.MainActivity;

public final class ExternalLinkListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String url;

    public ExternalLinkListener(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The button index is ignored, so any button wired to this listener opens the link.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            /* no browser/handler installed — nothing more to do */
        }
    }
}
