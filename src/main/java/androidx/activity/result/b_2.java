/*
 * Built by MainActivity.onActivityResult and passed to the file chooser callback; b may be null.
 */
package androidx.activity.result;

import android.content.Intent;

/** An activity result: the result code and its data. */
public final class b_2 {
    public final int a;
    public final Intent b;

    public b_2(int resultCode, Intent data) {
        this.a = resultCode;
        this.b = data;
    }
}
