/*
 * Picks an underlying network that has internet access and is not a VPN, hands it to routeTracker,
 * and releases it again on close. bindNetwork selects the network, registers networkCallback for
 * internet, non-VPN networks and logs an outbound_network_bound event. close unregisters the
 * callback, calls routeTracker.restore and logs outbound_network_released. boundNetwork is the
 * shared state: bindNetwork needs it null, close clears it, and getDnsServer reads its DNS
 * servers. The public methods are synchronized on the instance, so these steps do not interleave.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import com.brinoto.harukiproxy.TunnelVpnService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.ArraysKt;
import kotlin.sequences.SequencesKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class OutboundNetworkBinder implements AutoCloseable {
    public final ConnectivityManager connectivityManager;
    public final StateHolder routeTracker;
    public final TunnelVpnService service;
    public final NetworkChangeCallback changeCallback;
    public final Handler handler;
    public final OutboundNetworkCallback networkCallback;
    /**
     * Set by bindNetwork before the callback is registered, and cleared by close, including the
     * close that runs when bindNetwork fails.
     */
    public Network boundNetwork;
    /**
     * Lets close unregister only a callback that was actually registered.
     */
    public boolean callbackRegistered;

    public OutboundNetworkBinder(TunnelVpnService vpnService, NetworkChangeCallback changeCallback) {
        this.service = vpnService;
        this.changeCallback = changeCallback;
        this.connectivityManager = vpnService.getSystemService(ConnectivityManager.class);
        this.handler = new Handler(Looper.getMainLooper());
        this.routeTracker = new StateHolder(new BoundNetworkGetter(this), new BoundNetworkSetter(this));
        this.networkCallback = new OutboundNetworkCallback(this);
    }

    // Requires the INTERNET and NOT_VPN capabilities and no VPN transport.
    public static final boolean isUsable(OutboundNetworkBinder outbound, Network network) {
        // A null result, such as for an unknown network, counts as unusable.
        NetworkCapabilities networkCapabilities = outbound.connectivityManager.getNetworkCapabilities(network);
        return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /**
     * Returns the first DNS server of the bound network that is IPv4 and not wildcard, loopback,
     * multicast or in the skipped range; with no bound network, no link properties or no match it
     * returns a fixed IPv4 literal.
     */
    public final synchronized String getDnsServer() {
        Iterable dnsServers;
        Network network = this.boundNetwork;
        LinkProperties linkProperties = network != null ? this.connectivityManager.getLinkProperties(network) : null;
        if (linkProperties == null || (dnsServers = linkProperties.getDnsServers()) == null) {
            dnsServers = EmptyCollections.LIST;
        }
        Object last = null;
        Iterator it = dnsServers.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            InetAddress inetAddress = (InetAddress) next;
            if ((inetAddress instanceof Inet4Address) && !inetAddress.isAnyLocalAddress() && !inetAddress.isLoopbackAddress() && !inetAddress.isMulticastAddress()) {
                // Skip addresses in 198.18.0.0/15.
                if ((inetAddress.getAddress()[0] & 0xff) == 198) {
                    int secondOctet = inetAddress.getAddress()[1] & 0xff;
                    if (18 <= secondOctet && secondOctet < 20) {
                        continue;
                    }
                }
                last = next;
                // Stopping at the first acceptable server gives earlier entries priority.
                break;
            }
        }
        InetAddress inetAddress2 = (InetAddress) last;
        if (inetAddress2 != null) {
            String hostAddress = inetAddress2.getHostAddress();
            if (hostAddress != null) {
                return hostAddress;
            }
        }
        return "223.5.5.5";
    }

    public final synchronized Network bindNetwork() throws JSONException {
        Object active;
        // Binding again without close throws, so each successful bind must be paired with close.
        if (this.boundNetwork != null) {
            throw new IllegalStateException("\u51fa\u7ad9\u7f51\u7edc\u5df2\u7ed1\u5b9a");
        }
        // Candidates in order: the network the process is already bound to, then the system
        // default; nulls are dropped and the first usable one wins.
        Network[] candidates = {this.connectivityManager.getBoundNetworkForProcess(), this.connectivityManager.getActiveNetwork()};
        Iterator it = SequencesKt.filterNotNull(ArraysKt.asSequence(candidates)).iterator();
        while (true) {
            active = null;
            if (it.hasNext()) {
                Object next = it.next();
                if (isUsable(this, (Network) next)) {
                    active = next;
                    break;
                }
            } else {
                break;
            }
        }
        Network network = (Network) active;
        // When neither candidate is usable, every network is scanned and the first validated
        // usable one is taken, or the first usable one if none is validated.
        if (network == null) {
            Network[] allNetworks = this.connectivityManager.getAllNetworks();
            ArrayList arrayList = new ArrayList();
            for (Network network2 : allNetworks) {
                if (isUsable(this, network2)) {
                    arrayList.add(network2);
                }
            }
            Iterator it2 = arrayList.iterator();
            if (it2.hasNext()) {
                Object next2 = it2.next();
                if (it2.hasNext()) {
                    // Prefer a validated network.
                    NetworkCapabilities networkCapabilities = this.connectivityManager.getNetworkCapabilities((Network) next2);
                    int bestScore = (networkCapabilities == null || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) ? 0 : 1;
                    do {
                        Object next3 = it2.next();
                        NetworkCapabilities networkCapabilities2 = this.connectivityManager.getNetworkCapabilities((Network) next3);
                        int score = (networkCapabilities2 == null || !networkCapabilities2.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) ? 0 : 1;
                        // Strict < keeps the earliest of equal scores; for [unvalidated A,
                        // validated B, validated C] the choice is B.
                        if (bestScore < score) {
                            next2 = next3;
                            bestScore = score;
                        }
                    } while (it2.hasNext());
                }
                active = next2;
            }
            network = (Network) active;
            if (network == null) {
                // Thrown before boundNetwork is set, so nothing needs undoing.
                throw new IllegalStateException("\u6ca1\u6709\u53ef\u7528\u7684\u975e VPN \u7f51\u7edc\uff0c\u8bf7\u5148\u8fde\u63a5\u7f51\u7edc\u540e\u91cd\u8bd5");
            }
        }
        // Assigned before registration so that the close in the catch below sees a bound network
        // and unregisters.
        this.boundNetwork = network;
        try {
            this.connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), this.networkCallback);
            this.callbackRegistered = true;
            // Checked again in case the network lost its capabilities since it was chosen; the
            // throw below then goes through the catch.
            if (isUsable(this, network)) {
                this.routeTracker.bind(network);
                LinkProperties linkProperties = this.connectivityManager.getLinkProperties(network);
                // verified records whether the process's bound network equals the chosen one after
                // routeTracker.bind.
                JSONObject jsonEvent = new JSONObject().put("network", network.toString()).put("interface", linkProperties != null ? linkProperties.getInterfaceName() : null).put("scope", "process_native_and_java_sockets").put("beforeTun", true).put("mtu", linkProperties != null ? Integer.valueOf(linkProperties.getMtu()) : null).put("verified", Equality.areEqual(this.connectivityManager.getBoundNetworkForProcess(), network));
                DiagnosticLogger.instance.appendEvent(this.service, "outbound_network_bound", jsonEvent);
                return network;
            }
            throw new IllegalStateException("\u5e95\u5c42\u7f51\u7edc\u5df2\u65ad\u5f00\uff0c\u8bf7\u91cd\u65b0\u542f\u52a8\u6293\u5305");
        } catch (Throwable th) {
            // Any failure, JSON errors included, undoes the registration and routeTracker state
            // through close before it is rethrown.
            close();
            throw th;
        }
    }

    @Override
    public final synchronized void close() throws JSONException {
        Network network = this.boundNetwork;
        // Returns at once when nothing is bound, so repeated close calls do nothing more.
        if (network == null) {
            return;
        }
        // Cleared first, so a later failure in close still allows a new bindNetwork.
        this.boundNetwork = null;
        if (this.callbackRegistered) {
            // Unregistration errors are ignored so that routeTracker.restore still runs.
            try {
                this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
            } catch (Throwable unused) {
            }
            this.callbackRegistered = false;
        }
        boolean restored = this.routeTracker.restore();
        JSONObject jsonEvent = new JSONObject().put("network", network.toString()).put("restored", restored);
        DiagnosticLogger.instance.appendEvent(this.service, "outbound_network_released", jsonEvent);
    }
}
