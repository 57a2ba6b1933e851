package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class NotificationHelper {
    /** API 34's form, with the foreground service type that the manifest declares. */
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(4203, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
