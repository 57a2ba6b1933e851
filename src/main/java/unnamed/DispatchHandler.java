package unnamed;

import android.net.Network;

/** Kind 3: binds the process to a network (null unbinds) through the binder's ConnectivityManager. */
public final class DispatchHandler {
    public final int kind;
    public final OutboundNetworkBinder binder;

    public DispatchHandler(int kind, OutboundNetworkBinder binder) {
        this.kind = kind;
        this.binder = binder;
    }

    public final boolean invoke(Network network) {
        return binder.connectivityManager.bindProcessToNetwork(network);
    }
}
