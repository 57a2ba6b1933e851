/*
 * Builds the JSON snapshot that the UI polls from the service's process-wide state: phase, running
 * flag, status code, text and detail, the parsed status JSON and the status update history.
 */
package unnamed;

import android.content.Context;

import com.brinoto.harukiproxy.TunnelVpnService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The capture state that the UI polls. */
public final class TunnelState {
    public static JSONObject describe(Context context) throws JSONException {
        return new JSONObject()
                .put("phase", TunnelVpnService.phase)
                .put("running", TunnelVpnService.running)
                .put("code", TunnelVpnService.stateCode)
                .put("message", TunnelVpnService.statusText)
                .put("detail", TunnelVpnService.stateDetail)
                .put("status", new JSONObject(TunnelVpnService.statusJson))
                .put("history", new JSONArray(TunnelVpnService.statusLog.snapshot()));
    }
}
