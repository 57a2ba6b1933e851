/*
 * Reacts to a network event on a TunnelVpnService, chosen by kind. Kind 0 ends a running tunnel:
 * unless a stop was requested or it already stopped, it marks the service failed, posts a
 * network_changed status and calls stopTunnel. Any other kind only increments localSavedCount.
 */
package unnamed;

import com.brinoto.harukiproxy.TunnelVpnService;

import kotlin.Unit;

public final class NetworkChangeCallback implements NoArgFunction {
    public final int kind;
    public final TunnelVpnService service;

    public NetworkChangeCallback(TunnelVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                if (!service.stopRequested && !service.stopped) {
                    service.failed = true;
                    StatusLog.update("network_changed", "网络连接已变化，请重新启动捕获");
                    service.stopTunnel();
                }
                return Unit.INSTANCE;
            default:
                ++service.localSavedCount;
                return Unit.INSTANCE;
        }
    }
}
