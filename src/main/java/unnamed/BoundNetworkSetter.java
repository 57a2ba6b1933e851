package unnamed;

import android.net.Network;

/** Binds the process to a network (null unbinds) through the binder's ConnectivityManager. */
public final class BoundNetworkSetter {
    public final OutboundNetworkBinder binder;

    public BoundNetworkSetter(OutboundNetworkBinder binder) {
        this.binder = binder;
    }

    public final boolean invoke(Network network) {
        return binder.connectivityManager.bindProcessToNetwork(network);
    }
}
