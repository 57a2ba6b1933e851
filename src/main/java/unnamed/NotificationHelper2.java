package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;

import com.brinoto.harukiproxy.TunnelVpnService;

public abstract class NotificationHelper2 {
    /**
     * The channel id must match the one created below, or the notification has no channel.
     */
    public static Notification.Builder createNotificationBuilder(TunnelVpnService tunnelVpnService) {
        return new Notification.Builder(tunnelVpnService, "haruki-tunnel");
    }

    public static NotificationChannel createNotificationChannel() {
        // Uses the same "haruki-tunnel" id that the builder uses.
        return new NotificationChannel("haruki-tunnel", "应用流量接管", 2);
    }

    public static void noop() {
    }
}
