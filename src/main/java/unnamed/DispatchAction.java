package unnamed;

/** Kind 2: the network the process is bound to, from the binder's ConnectivityManager. */
public final class DispatchAction implements NoArgFunction {
    public final int kind;
    public final OutboundNetworkBinder binder;

    public DispatchAction(int kind, OutboundNetworkBinder binder) {
        this.kind = kind;
        this.binder = binder;
    }

    @Override
    public final Object invoke() {
        return binder.connectivityManager.getBoundNetworkForProcess();
    }
}
