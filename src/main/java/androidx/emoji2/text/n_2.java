/*
 * Posts one JSON body with the given cookie header to the app's location endpoint and sorts the
 * outcome into success, refused session or ordinary failure. The failure streak lives in
 * service.failureCount, which this task both resets and increments, so it is state shared by every
 * upload. Stopping is never done here: it is posted as a LocationServiceTask through
 * service.mainHandler, so it runs on that handler's thread and not on the worker.
 */
package androidx.emoji2.text;

import app.webview.LocationServiceTask;

import com.belvitia.rider.LocationService;
import com.belvitia.rider.MainActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs on the service's one worker. Mode 1 uploads one fix: a 2xx answer clears failureCount, a
 * refused session (401/403) stops tracking, and the tenth failure in a row stops it too.
 */
public final class n_2 implements Runnable {
    private static final int MAX_FAILURES = 10;

    public final LocationService service;
    public final String body;
    public final String cookies;
    public final int mode;

    public n_2(LocationService service, String body, String cookies, int mode) {
        this.service = service;
        this.body = body;
        this.cookies = cookies;
        this.mode = mode;
    }

    @Override
    public final void run() {
        int code;
        try {
            // appUrl must end with a slash, or the path is glued onto its last segment; it is read
            // on every upload, so a changed rider.url applies to the next fix.
            HttpURLConnection connection = (HttpURLConnection) new URL(MainActivity.appUrl() + "api/rider/location").openConnection();
            try {
                // 15 s each for connect and read; a timeout surfaces as an IOException and so
                // counts as a failure.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Cookie", cookies);
                // The body is written and its stream closed before getResponseCode, which then
                // reads the server's answer.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                code = connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure, such as a refused connection or a stopped server, becomes -1, which
            // no branch below treats as success.
            code = -1;
        }
        if (code >= 200 && code < 300) {
            service.failureCount = 0;
        } else if (code == 401 || code == 403) {
            service.mainHandler.post(new LocationServiceTask(service, 1));
        } else if (++service.failureCount >= MAX_FAILURES) {
            service.mainHandler.post(new LocationServiceTask(service, 2));
        }
    }
}
