package unnamed;

import com.brinoto.harukiproxy.TunnelVpnService;

/** The status poll of a running session: refreshes the service's session state. */
public final class StatusPoller implements Runnable {
    public final TunnelVpnService service;

    public StatusPoller(TunnelVpnService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.refreshSession(false);
    }
}
