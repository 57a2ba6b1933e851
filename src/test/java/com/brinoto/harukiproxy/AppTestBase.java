package com.brinoto.harukiproxy;

import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.DiagnosticLogger;

/** Starts the app on the host driver's system for each test, and ends a session a test leaves. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final HostDriver host = new HostDriver();

    @Before
    public final void startApp() throws Exception {
        // The process-wide state of the app starts anew, as in a new process.
        TunnelVpnService.phase = "stopped";
        TunnelVpnService.running = false;
        TunnelVpnService.statusJson = "{}";
        DiagnosticLogger.logWriter = null;
        DiagnosticLogger.launchCount = 0;
        host.start();
        // The controller's start-up task (the repair of a leftover proxy) is done before the test.
        host.activity.captureController.executor.submit(() -> { }).get();
    }

    @After
    public final void endSession() throws Exception {
        if (host.service != null) {
            host.call("stopCapture", Map.of());
            host.pumpUntil(() -> host.service == null, 30_000);
        }
    }

    /** The channel's reply to method with arguments given as key, value, key, value... */
    protected HostDriver.Reply call(String method, Object... keysAndValues) throws Exception {
        Map arguments = new LinkedHashMap();
        for (int index = 0; index < keysAndValues.length; index += 2) {
            arguments.put(keysAndValues[index], keysAndValues[index + 1]);
        }
        return host.call(method, arguments);
    }

    /** The success value of the call; an error reply fails the test. */
    protected Object ok(String method, Object... keysAndValues) throws Exception {
        HostDriver.Reply reply = call(method, keysAndValues);
        assertNull(method + ": " + reply.message, reply.code);
        return reply.value;
    }

    protected void startCapture(String target, String mode, boolean saveCapture) throws Exception {
        ok("startCapture", "target", target, "options", "{\"captureMode\":\"" + mode + "\"}", "saveCapture", saveCapture);
    }

    /** The diagnostic log's records of one kind, in order. */
    protected List<JSONObject> logged(String kind) throws Exception {
        List<JSONObject> records = new ArrayList<>();
        File[] files = new File(host.app.getFilesDir(), "diagnostic-logs").listFiles();
        java.util.Arrays.sort(files);
        for (File file : files) {
            for (String line : Files.readAllLines(file.toPath())) {
                JSONObject record = new JSONObject(line);
                if (record.getString("kind").equals(kind)) {
                    records.add(record);
                }
            }
        }
        return records;
    }
}
