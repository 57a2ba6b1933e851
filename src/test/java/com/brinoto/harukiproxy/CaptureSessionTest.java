/*
 * Drives whole capture sessions through the host driver's channel and checks the service state,
 * the system settings, the files left behind and the diagnostic log. The tests cover system-proxy
 * and VPN mode, and stops by the user, by VPN revocation, by the system destroying the service and
 * by a lost network. They also cover failed starts and the event refresh that builds the per-type
 * counts. Each test starts from the fresh state that AppTestBase sets up, and a session a test
 * leaves running is stopped afterwards.
 */
package com.brinoto.harukiproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.SystemProxyManager;

/** Capture sessions from start to stop, in both modes, and the paths that end them. */
public class CaptureSessionTest extends AppTestBase {
    /**
     * The per-type counters in the current status JSON. For example, counts("suite") reads
     * statusJson.counts.suite and throws JSONException while that type has no entry.
     */
    private JSONObject counts(String captureType) throws Exception {
        return new JSONObject(TunnelVpnService.statusJson).getJSONObject("counts").getJSONObject(captureType);
    }

    @Test
    public void systemProxySessionCapturesRequestsAndPutsTheUsersProxyBack() throws Exception {
        ContentResolver resolver = host.app.getContentResolver();
        // A user proxy set before the session, which enable saves into the restore script and the
        // stop must put back.
        Settings.Global.putString(resolver, Settings.Global.HTTP_PROXY, "proxy.lan:3128");
        // An output folder is chosen so that the saved captures are moved there when the session
        // ends.
        ok("selectOutputDirectory");
        startCapture("com.sega.pjsekai", "system_proxy", true);
        assertEquals("phase running", host.waitPhase("running"));
        // While the session runs, the global proxy points at the loopback engine and the restore
        // script holds the user's settings.
        assertTrue(Settings.Global.getString(resolver, Settings.Global.HTTP_PROXY).startsWith("127.0.0.1:"));
        assertTrue(SystemProxyManager.isProxyRestoreScriptPresent(host.app));
        // A 502 answer to the client still counts the request as captured, as the suite count of
        // two below shows.
        assertEquals("HTTP/1.1 502 Bad Gateway", host.sendHttp("/api/user/7/suite"));
        host.sendHttp("/api/user/7/suite?part=2");
        host.sendHttp("/api/event");
        assertTrue(host.pumpUntil(() -> TunnelVpnService.statusJson.contains("\"localSaved\":3"), 10_000));
        assertEquals(2, counts("suite").getInt("captured"));
        assertEquals(1, counts("event").getInt("captured"));
        // A burst stopped right after its last request: the final refresh counts and saves it all.
        for (int item = 1; item <= 9; item++) {
            // Each burst request gets its own count entry, item1 to item9.
            host.sendHttp("/api/burst/item" + item);
        }

        ok("stopCapture");
        assertEquals("phase stopped", host.waitPhase("stopped"));
        assertEquals("stopped", TunnelVpnService.stateCode);
        Map status = (Map) ((Map) ok("tunnelState")).get("status");
        // The 3 earlier requests and the 9 of the burst make 12 saved, so the stop lost none of
        // the burst.
        assertEquals(12, status.get("localSaved"));
        for (int item = 1; item <= 9; item++) {
            assertEquals(Map.of("captured", 1), ((Map) status.get("counts")).get("item" + item));
        }
        List<JSONObject> stats = logged("tun_stats");
        // The last tun_stats record holds the final total of 12 requests.
        assertEquals(12, stats.get(stats.size() - 1).getJSONObject("detail").getInt("requests"));
        // The user's proxy is back, the host key that the session set is gone, and the restore
        // script was deleted.
        assertEquals("proxy.lan:3128", Settings.Global.getString(resolver, Settings.Global.HTTP_PROXY));
        assertNull(Settings.Global.getString(resolver, "global_http_proxy_host"));
        assertFalse(SystemProxyManager.isProxyRestoreScriptPresent(host.app));
        // The captures left the engine's pending folder for the chosen output folder.
        assertEquals(12, new File(host.app.getExternalFilesDir(null), "harukiproxy-data").list().length);
        assertEquals(0, new File(host.app.getFilesDir(), "native-tunnel/pending-captures").list().length);
        // The running record appears once, and session_finished reports an end that did not fail.
        assertEquals(1, logged("system_proxy_running").size());
        assertFalse(logged("session_finished").get(0).getJSONObject("detail").getBoolean("failed"));
        assertEquals(1, logged("capture_closed").size());
    }

    @Test
    public void vpnSessionCapturesPacketsAndReleasesTheNetwork() throws Exception {
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        startCapture("com.sega.ColorfulStage.en", "vpn", false);
        assertEquals("phase running", host.waitPhase("running"));
        // While a VPN session runs, the process is bound to the network that was active.
        assertEquals(connectivity.getActiveNetwork(), connectivity.getBoundNetworkForProcess());
        // Written back to back, the packets reach the engine as one read and are split by their headers.
        host.sendPacket(17);
        host.sendPacket(17);
        host.sendPacket(6);
        assertTrue(host.pumpUntil(() -> TunnelVpnService.statusJson.contains("tcp"), 10_000));
        assertEquals(2, counts("udp").getInt("captured"));
        assertEquals(1, counts("tcp").getInt("captured"));

        ok("stopCapture");
        assertEquals("phase stopped", host.waitPhase("stopped"));
        // Stopping releases the binding, and the release record reports that it was restored.
        assertNull(connectivity.getBoundNetworkForProcess());
        assertTrue(logged("outbound_network_released").get(0).getJSONObject("detail").getBoolean("restored"));
        for (String kind : new String[] {"capture_attempt", "session_start", "vpn_tun_established", "vpn_running", "session_finished", "capture_closed"}) {
            assertEquals(kind, 1, logged(kind).size());
        }
        // Nothing was saved: no output folder was chosen and saving was off.
        assertEquals(0, new File(host.app.getFilesDir(), "native-tunnel/pending-captures").list().length);
    }

    @Test
    public void revokingTheVpnEndsTheSessionAndClosesTheTun() throws Exception {
        startCapture("com.sega.pjsekai", "vpn", false);
        assertEquals("phase running", host.waitPhase("running"));
        // The tun descriptor is taken before revocation so that its closing can still be checked
        // once the service is gone.
        ParcelFileDescriptor tun = host.service.get().tunDescriptor;
        host.service.get().onRevoke();
        assertEquals("phase stopped", host.waitPhase("stopped"));
        // After revocation the service has been destroyed and the host driver holds no service.
        assertNull(host.service);
        assertFalse(tun.getFileDescriptor().valid());
        assertNull(host.app.getSystemService(ConnectivityManager.class).getBoundNetworkForProcess());
        assertEquals(1, logged("vpn_revoked").size());
    }

    @Test
    public void theSystemDestroyingTheServiceEndsAProxySessionAndClearsTheProxy() throws Exception {
        ContentResolver resolver = host.app.getContentResolver();
        startCapture("com.sega.pjsekai", "system_proxy", false);
        assertEquals("phase running", host.waitPhase("running"));
        // Destroys the service directly, without stopCapture. host.service is cleared so that the
        // base class's after-test stop is skipped.
        host.service.destroy();
        host.service = null;
        assertEquals("phase stopped", host.waitPhase("stopped"));
        // No proxy was set before the session: ":0" is written, which the system takes as none.
        assertEquals(":0", Settings.Global.getString(resolver, Settings.Global.HTTP_PROXY));
        assertFalse(SystemProxyManager.isProxyRestoreScriptPresent(host.app));
        assertEquals("stopped", TunnelVpnService.stateCode);
    }

    @Test
    public void failedStartsEndFailedAndANewStartIsAccepted() throws Exception {
        // An unknown capture mode passes the channel but fails in the service, which leaves the
        // phase failed with the mode message as the detail.
        startCapture("com.sega.pjsekai", "carrier_pigeon", false);
        assertEquals("phase failed", host.waitPhase("failed"));
        assertEquals("start_failed", TunnelVpnService.stateCode);
        assertEquals("未知抓包方式", TunnelVpnService.stateDetail);

        // Starts that the system delivers to the service without the channel's checks.
        String[][] starts = {{null, "system_proxy", "请选择游戏"}, {host.app.getPackageName(), "system_proxy", "请选择游戏"},
                {"com.sega.pjsekai", "vpn", "需要 VPN 授权"}};
        // Each row gives a target, a mode and the expected detail: a missing target, the app's own
        // package as target, and a VPN-mode start delivered straight to the service.
        for (String[] start : starts) {
            TunnelVpnService.phase = "starting";
            host.app.startService(new Intent(host.app, TunnelVpnService.class).putExtra("target", start[0])
                    .putExtra("options", "{\"captureMode\":\"" + start[1] + "\"}"));
            assertEquals("phase failed", host.waitPhase("failed"));
            assertEquals(start[2], TunnelVpnService.stateDetail);
        }
        // There is one failure record for the unknown mode and one for each of the three direct
        // starts. The first record is logged at the service_start stage.
        assertEquals(4, logged("failure").size());
        assertEquals("service_start", logged("failure").get(0).getJSONObject("detail").getString("stage"));

        startCapture("com.sega.pjsekai", "system_proxy", false);
        assertEquals("phase running", host.waitPhase("running"));
    }

    @Test
    public void losingTheBoundNetworkStopsAVpnSessionAsFailed() throws Exception {
        startCapture("com.sega.pjsekai", "vpn", false);
        assertEquals("phase running", host.waitPhase("running"));
        // The driver's loseNetwork command takes away the network that the session is bound to.
        host.host("host.loseNetwork", new JSONObject());
        assertEquals("phase failed", host.waitPhase("failed"));
        // A lost network ends the session as failed with the network_changed code, and the binding
        // is released.
        assertEquals("network_changed", TunnelVpnService.stateCode);
        assertNull(host.app.getSystemService(ConnectivityManager.class).getBoundNetworkForProcess());
        assertTrue(logged("session_finished").get(0).getJSONObject("detail").getBoolean("failed"));
    }

    @Test
    public void refreshCountsEachEventOnceAndLogsTheEventsItMissed() throws Exception {
        // The service is only created, never started, so no session runs during the refreshes.
        TunnelVpnService service = Robolectric.buildService(TunnelVpnService.class).create().get();
        File lastSession = new File(host.app.getFilesDir(), "native-tunnel/last-session.json");
        lastSession.getParentFile().mkdirs();
        // Sequences 3 and 4 are absent, which the refresh reports as one event_gap with two missed
        // events.
        JSONArray rows = new JSONArray()
                .put(row(1, "captured", new JSONObject().put("capture_type", "suite")))
                .put(row(2, "upload_skipped", new JSONObject().put("capture_type", "suite").put("message", "skipped")))
                .put(row(5, "uploaded", new JSONObject().put("capture_type", "suite").put("success", true)))
                .put(row(6, "uploaded", new JSONObject().put("capture_type", "suite").put("success", false).put("message", "quota")))
                .put(row(7, "tls_error", new JSONObject()));
        Files.writeString(lastSession.toPath(), new JSONObject().put("events", new JSONObject().put("events", rows)).toString());
        // Without a native handle, a final refresh reads the last session back; the second one
        // reads back the snapshot that the first wrote, with the same rows.
        for (int refresh = 0; refresh < 2; refresh++) {
            // true asks for the final refresh; the poller's periodic refresh passes false.
            service.refreshSession(true);
            JSONObject suite = counts("suite");
            assertEquals(1, suite.getInt("captured"));
            assertEquals(1, suite.getInt("uploaded"));
            // The upload that failed counts as failed, not uploaded, and its message "quota"
            // becomes the type's message. The skipped upload adds to neither count.
            assertEquals(1, suite.getInt("failed"));
            assertEquals("quota", suite.getString("message"));
        }
        assertEquals(1, logged("event_gap").size());
        assertEquals(2, logged("event_gap").get(0).getJSONObject("detail").getInt("missed"));
        // Each row reaches the diagnostic log once, however often it is read.
        assertEquals(1, logged("captured").size());
        // Both uploaded rows are logged, whether they succeeded or not, and each only once across
        // the two refreshes.
        assertEquals(2, logged("uploaded").size());
        assertEquals(1, logged("tls_error").size());
    }

    /**
     * One event row with the fields the refresh reads: sequence, kind and detail.
     */
    private static JSONObject row(long sequence, String kind, JSONObject detail) throws Exception {
        return new JSONObject().put("sequence", sequence).put("kind", kind).put("detail", detail);
    }
}
