package unnamed;

import com.brinoto.harukiproxy.TunnelVpnService;

/** The status poll of a running session: kind 6 refreshes the service's session state. */
public final class IndexedRunnable implements Runnable {
    public final int kind;
    public final TunnelVpnService service;

    public IndexedRunnable(int kind, TunnelVpnService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        service.refreshSession(false);
    }
}
