/*
 * Handles only message code 0 for a Handler, passing the payload and then, while holding the
 * shared owner's lock, the owner's target to j_2.g; other codes return false.
 */
package app.handler;

import android.os.Handler;
import android.os.Message;

import androidx.activity.j_2;

import sync.MessageOwner;

public final class SyncMessageHandler implements Handler.Callback {
    public final MessageOwner owner;

    public SyncMessageHandler(MessageOwner owner) {
        this.owner = owner;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        if (msg.what != 0) {
            return false;
        }
        j_2.g(msg.obj);
        synchronized (owner.lock) {
            j_2.g(owner.target);
            throw null;
        }
    }
}
