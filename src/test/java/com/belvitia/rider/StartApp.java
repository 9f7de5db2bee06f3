/*
 * Runs MainActivity under Robolectric and prints its title, the web view's last loaded URL, its
 * JavaScript bridge class and the visibility of three views; nothing is asserted.
 */
package com.belvitia.rider;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host, Robolectric, and prints what the screen holds: mvn test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity up: " + activity.getTitle());
        System.out.println("URL loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        // The shadow gives null for an unregistered name, so getClass then throws and fails the
        // test.
        System.out.println("Bridge: MaitriRider -> " + shadowOf(activity.webView).getJavascriptInterface("MaitriRider").getClass().getName());
        System.out.println("Shown: web view " + shows(activity.webView) + ", offline view " + shows(activity.offlineView)
                + ", progress bar " + shows(activity.progressBar));
    }

    private static boolean shows(View view) {
        // INVISIBLE and GONE both count as not shown.
        return view.getVisibility() == View.VISIBLE;
    }
}
