package unnamed;

import android.net.Network;

/** Remembers the process's network binding, binds the process elsewhere, and binds it back. */
public final class StateHolder {
    public final BoundNetworkGetter getter;
    public final BoundNetworkSetter setter;
    public Network saved;

    public StateHolder(BoundNetworkGetter getter, BoundNetworkSetter setter) {
        this.getter = getter;
        this.setter = setter;
    }

    public final synchronized void bind(Network network) {
        saved = (Network) getter.invoke();
        setter.invoke(network);
    }

    /** Binds the process back to the network it had before bind; true when that worked. */
    public final synchronized boolean restore() {
        Network previous = saved;
        saved = null;
        return setter.invoke(previous);
    }
}
