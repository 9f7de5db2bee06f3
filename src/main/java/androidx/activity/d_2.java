/*
 * Runnable that branches on mode: only mode 15 has an action, and every other value makes run
 * return without doing anything.
 */
package androidx.activity;

import app.webview.JsBridge;

/** A UI-thread task picked by mode; mode 15 stops tracking for the bridge's activity. */
public final class d_2 implements Runnable {
    public final int mode;
    public final Object target;

    public d_2(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            // Here target must be a JsBridge, or the cast throws ClassCastException.
            case 15:
                ((JsBridge) target).activity.stopTracking();
                break;
            default:
                break;
        }
    }
}
