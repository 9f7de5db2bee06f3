/*
 * Claims only message codes 0 and 1 for a Handler; any other code gets false back, which leaves
 * the message to the Handler's own handleMessage.
 */
package app.handler;

import android.os.Handler;
import android.os.Message;

import androidx.activity.j_2;

public final class ErrorMessageHandler implements Handler.Callback {
    @Override
    public final boolean handleMessage(Message msg) {
        if (msg.what == 0) {
            j_2.g(msg.obj);
            throw null;
        } else if (msg.what != 1) {
            return false;
        } else {
            j_2.g(msg.obj);
            throw null;
        }
    }
}
