/*
 * Watches network changes. When the network held in the binder's boundNetwork is lost or stops
 * being usable, it posts the binder's changeCallback to the binder's handler.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** Posts the binder's change callback when the bound network is lost or stops being usable. */
public final class OutboundNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final OutboundNetworkBinder binder;

    public OutboundNetworkCallback(OutboundNetworkBinder binder) {
        this.binder = binder;
    }

    @Override
    public final void onLost(Network network) {
        if (isBound(network)) {
            // Posted rather than called, so the callback runs on the handler's thread.
            binder.handler.post(binder.changeCallback::invoke);
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        // Changes on any network other than the bound one are ignored.
        if (isBound(network) && !OutboundNetworkBinder.isUsable(binder, network)) {
            binder.handler.post(binder.changeCallback::invoke);
        }
    }

    private boolean isBound(Network network) {
        // Reads boundNetwork under the binder's lock, so it must be written under that same lock.
        synchronized (binder) {
            return Equality.areEqual(binder.boundNetwork, network);
        }
    }
}
