package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.ProxyInfo;

import java.util.Map;

public final class ProxySettings {
    /**
     * The proxy in force: "proxy" ("host:port" or null), "loopback" (it points at this device) and
     * "network" (it is the active network's own proxy rather than the global one).
     */
    public static Map snapshot(Context context) {
        ProxyInfo proxy = new SystemProxyManager(context).getProxy();
        boolean network = false;
        if (proxy == null) {
            ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            LinkProperties properties = connectivity.getLinkProperties(connectivity.getActiveNetwork());
            proxy = properties != null ? properties.getHttpProxy() : null;
            network = proxy != null;
        }
        String host = proxy != null ? proxy.getHost() : null;
        return MapUtils.mapOf(new Pair("proxy", host != null ? host + ":" + proxy.getPort() : null),
                new Pair("loopback", ListUtils.listOf("127.0.0.1", "localhost", "::1").contains(host)),
                new Pair("network", network));
    }

    public static ProxyInfo emptyProxy() {
        return ProxyInfo.buildDirectProxy("", 0);
    }
}
