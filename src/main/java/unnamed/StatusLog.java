package unnamed;

import com.brinoto.harukiproxy.TunnelVpnService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** The service's status and the last capacity updates of it, oldest first. */
public final class StatusLog {
    public final int capacity;
    public final ArrayDeque updates = new ArrayDeque();

    public StatusLog(int capacity) {
        this.capacity = capacity;
    }

    /** Sets the status code and text, clears the detail, and keeps the update. */
    public static void update(String code, String message) {
        StatusLog log = TunnelVpnService.statusLog;
        synchronized (log) {
            TunnelVpnService.stateCode = code;
            TunnelVpnService.statusText = message;
            TunnelVpnService.stateDetail = "";
            if (log.updates.size() == log.capacity) {
                log.updates.removeFirst();
            }
            log.updates.addLast(MapUtils.mapOf(new Pair("at", DiagnosticLogger.currentIsoTime()), new Pair("code", code), new Pair("message", message)));
        }
    }

    public final synchronized List snapshot() {
        return new ArrayList(updates);
    }
}
