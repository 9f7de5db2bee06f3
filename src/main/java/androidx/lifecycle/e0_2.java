/*
 * Calls the three-argument Service.startForeground, which takes a foreground service type and
 * exists only from API 29, so it must not be reached on older releases.
 */
package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import com.belvitia.rider.LocationService;

public final class e0_2 {
    /** Puts the service in the foreground as a location service (API 29+). */
    public static void r(Service service, Notification notification) {
        service.startForeground(LocationService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
