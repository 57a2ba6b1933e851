/*
 * Tests the start rules of the capture controller and its JSON conversion. A start must be refused
 * while a session is starting, running or stopping. A refused service launch must end in a failed
 * state with a logged failure, and a blocked target must be logged with its reason. JSON must
 * become ordered Java maps and lists.
 */
package com.brinoto.harukiproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.CaptureController;

/** The start rules of CaptureController and its JSON conversion. */
public class CaptureControllerTest extends AppTestBase {
    /** An activity whose service starts the system refuses. */
    public static final class RefusedActivity extends Activity {
        /**
         * Makes every service start from this activity throw, as the system does when it forbids a
         * foreground start, which drives the controller's launch-failure path.
         */
        @Override
        public ComponentName startForegroundService(Intent service) {
            throw new IllegalStateException("not allowed to start service");
        }
    }

    @Test
    public void aBusyCaptureRefusesAStartAndAFailedLaunchLeavesItFailed() throws Exception {
        // Each busy phase must give the "busy" code and leave the phase as it was.
        for (String busy : new String[] {"starting", "running", "stopping"}) {
            TunnelVpnService.phase = busy;
            assertEquals("busy", call("startCapture", "target", "com.sega.pjsekai", "options", "{\"captureMode\":\"system_proxy\"}").code);
            assertEquals(busy, TunnelVpnService.phase);
        }
        // None of the refused calls started a service.
        assertNull(shadowOf(host.app).getNextStartedService());

        TunnelVpnService.phase = "stopped";
        // A controller on the refusing activity, so its startCapture reaches the throwing
        // startForegroundService.
        CaptureController controller = new CaptureController(Robolectric.buildActivity(RefusedActivity.class).setup().get());
        HostDriver.Reply reply = new HostDriver.Reply();
        controller.startCapture(new Intent(), reply);
        assertEquals("start", reply.code);
        assertEquals("failed", TunnelVpnService.phase);
        assertEquals("cannot_start", TunnelVpnService.stateCode);
        assertTrue(logged("failure").stream().anyMatch(record -> record.optJSONObject("detail").optString("stage").equals("service_launch")));
    }

    @Test
    public void aBlockedStartIsLoggedWithItsReason() throws Exception {
        assertEquals("请选择支持的游戏", call("startCapture", "target", "com.example.other", "options", "{}").message);
        assertEquals("target_not_allowed", logged("start_blocked").get(0).getJSONObject("detail").getString("reason"));
    }

    @Test
    public void jsonBecomesPlainJavaValues() throws Exception {
        // The input mixes a nested object, JSON null inside an array and at top level, and an
        // empty array, so each conversion case is checked, and key order must survive.
        Object value = CaptureController.toJavaValue(new JSONObject("{\"b\":{\"list\":[1,null,{\"on\":true},[]]},\"a\":null,\"s\":\"x\"}"));
        Map expected = new LinkedHashMap();
        expected.put("b", Map.of("list", Arrays.asList(1, null, Map.of("on", true), List.of())));
        expected.put("a", null);
        expected.put("s", "x");
        assertEquals(expected, value);
        assertEquals(List.of("b", "a", "s"), List.copyOf(((Map) value).keySet()));
        assertTrue(((Map) value).get("b") instanceof LinkedHashMap);
    }
}
