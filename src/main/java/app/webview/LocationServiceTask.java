/*
 * Runnable holding a LocationService and a mode number; running it calls stopTracking on that
 * service.
 */
package app.webview;

import com.belvitia.rider.LocationService;

public final class LocationServiceTask implements Runnable {
    /**
     * Any int is accepted; values other than 0 and 1 fall to the default branch.
     */
    public final int mode;
    public final LocationService service;

    /**
     * The service is kept as given and is used only when run is called.
     */
    public LocationServiceTask(LocationService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        // Every posted variant stops location tracking.
        switch (mode) {
            case 0:
                {
                    service.stopTracking();
                    break;
                }
            case 1:
                {
                    service.stopTracking();
                    break;
                }
            default:
                {
                    service.stopTracking();
                    break;
                }
        }
    }
}
