package unnamed;

/** The network the process is bound to, from the binder's ConnectivityManager. */
public final class BoundNetworkGetter implements NoArgFunction {
    public final OutboundNetworkBinder binder;

    public BoundNetworkGetter(OutboundNetworkBinder binder) {
        this.binder = binder;
    }

    @Override
    public final Object invoke() {
        return binder.connectivityManager.getBoundNetworkForProcess();
    }
}
