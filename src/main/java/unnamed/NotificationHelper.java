/*
 * Gives the tunnel service's notifications the channel id "haruki-tunnel", which both the builder
 * and the channel use, and promotes a service to the foreground with a fixed notification id.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.pm.ServiceInfo;

import com.brinoto.harukiproxy.TunnelVpnService;

public abstract class NotificationHelper {
    public static Notification.Builder createNotificationBuilder(TunnelVpnService tunnelVpnService) {
        // The id must match the channel's id, or the notification has no channel to post to.
        return new Notification.Builder(tunnelVpnService, "haruki-tunnel");
    }

    public static NotificationChannel createNotificationChannel() {
        // Low importance shows the notification without a sound.
        return new NotificationChannel("haruki-tunnel", "应用流量接管", NotificationManager.IMPORTANCE_LOW);
    }

    /** API 34's form, with the foreground service type that the manifest declares. */
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(4203, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
