/*
 * The activity compares each incoming request code with requestCode to find the right launcher, so
 * every launcher needs its own code.
 */
package com.belvitia.rider;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.c_2;

/**
 * Starts an activity (for an Intent) or asks for permissions (for a String[]) under one request
 * code; the activity hands the answer to callback.
 */
public final class ResultLauncher {
    public final Activity activity;
    public final int requestCode;
    public final c_2 callback;

    public ResultLauncher(Activity activity, int requestCode, c_2 callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    /**
     * Anything that is not an Intent is cast to String[], and any other type throws
     * ClassCastException; requestPermissions exists from API 23.
     */
    public final void F(Object input) {
        if (input instanceof Intent) {
            activity.startActivityForResult((Intent) input, requestCode);
        } else {
            activity.requestPermissions((String[]) input, requestCode);
        }
    }
}
