/*
 * Tests the channel's diagnostic methods and the logger beneath them. The eBPF probe is checked
 * for its answer, for each failure message, and for its pending marker, whose boot id tells a
 * process death from a reboot. The proxy repair must clear only a leftover global proxy. The logs
 * export must zip the environment, the module collection and the logs with secrets removed. The
 * logger must keep six formatted frames of a failure without its message, and the log writer must
 * rotate its files and keep ten.
 */
package com.brinoto.harukiproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.ProxyInfo;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import unnamed.DiagnosticLogger;
import unnamed.EbpfProbeResult;
import unnamed.LogFileWriter;
import unnamed.ValueSupplier;

/** The diagnostic jobs of the channel: the eBPF probe, the proxy repair, the logs export. */
public class DiagnosticsTest extends AppTestBase {
    /**
     * The marker of a probe in progress, holding the id of the boot that began it.
     */
    private File marker() {
        return new File(host.app.getFilesDir(), "ebpf-probe-pending");
    }

    @Test
    public void probeAnswersFromTheCollector() throws Exception {
        Map probe = (Map) ok("probeEbpf");
        // supported follows whether this machine's kernel BTF file is readable, and kernel is the
        // running kernel's version.
        assertEquals(new File("/sys/kernel/btf/vmlinux").canRead(), probe.get("supported"));
        assertEquals(System.getProperty("os.version"), probe.get("kernel"));
        assertEquals("stand-in", EbpfProbeResult.lastResult.getString("collector"));
        // A finished probe removes its marker and writes one ebpf_probe record.
        assertFalse(marker().exists());
        assertEquals(1, logged("ebpf_probe").size());
    }

    @Test
    public void probeMarkerTellsARebootDuringTheProbeFromAProcessDeath() throws Exception {
        // The marker of a probe that this boot began: the process died, and the probe runs again.
        Files.writeString(marker().toPath(), (String) new ValueSupplier().invoke());
        assertTrue(((Map) ok("probeEbpf")).containsKey("kernel"));
        assertFalse(marker().exists());
        // A marker from another boot: the system restarted during the probe, which stays off.
        for (int attempt = 0; attempt < 2; attempt++) {
            // A boot id that cannot match. The refusal keeps the marker, so the probe stays off on
            // every later call, as the second attempt checks.
            Files.writeString(marker().toPath(), "another-boot");
            Map refused = (Map) ok("probeEbpf");
            assertEquals(false, refused.get("supported"));
            assertEquals("上次检测 eBPF 时系统异常重启，已停止自动检测", refused.get("reason"));
            assertTrue(marker().exists());
        }
    }

    @Test
    public void probeReportsWhatTheCollectorFails() throws Exception {
        // A kernel older than 5.4 stops the probe before su is called.
        String kernel = System.getProperty("os.version");
        // 4.19 is below the 5.4 minimum, so the probe stops with the kernel message. The finally
        // block puts the real version back for the other tests.
        System.setProperty("os.version", "4.19.157-perf");
        try {
            assertEquals("内核版本低于 5.4，不支持 eBPF 采集", ((Map) ok("probeEbpf")).get("reason"));
        } finally {
            System.setProperty("os.version", kernel);
        }
        File collector = new File(host.app.getApplicationInfo().nativeLibraryDir, "libharuki_ebpf.so");
        // Each case writes a shell script as the collector, or deletes it in the last case. Exit 0
        // without a result, exit 1 and no collector each give their own reason, and none of them
        // leaves the marker.
        String[][] cases = {{"#!/bin/sh\necho starting\nexit 0\n", "采集器没有返回结果"},
                {"#!/bin/sh\necho denied\nexit 1\n", "Root 授权被拒绝或 su 执行失败"},
                {null, "此安装包不含 eBPF 采集器（仅 arm64 提供）"}};
        for (String[] probeCase : cases) {
            if (probeCase[0] == null) {
                collector.delete();
            } else {
                Files.writeString(collector.toPath(), probeCase[0]);
            }
            assertEquals(probeCase[1], ((Map) ok("probeEbpf")).get("reason"));
            assertFalse(marker().exists());
        }
    }

    @Test
    public void clearingTheProxyRemovesALeftoverGlobalProxyOnly() throws Exception {
        // A global proxy on the loopback address, as a session leaves it, which proxySettings
        // reports as loopback and not from the network.
        Settings.Global.putString(host.app.getContentResolver(), "global_http_proxy_host", "127.0.0.1");
        Settings.Global.putString(host.app.getContentResolver(), "global_http_proxy_port", "8888");
        assertEquals(Map.of("proxy", "127.0.0.1:8888", "loopback", true, "network", false), ok("proxySettings"));
        TunnelVpnService.phase = "running";
        // Clearing is refused while a session runs.
        assertEquals("请先停止抓包", call("clearSystemProxy").message);
        TunnelVpnService.phase = "stopped";
        assertNull(((Map) ok("clearSystemProxy")).get("proxy"));
        // Once cleared, http_proxy holds ":0", and the log records that no proxy remains.
        assertEquals(":0", Settings.Global.getString(host.app.getContentResolver(), Settings.Global.HTTP_PROXY));
        assertFalse(logged("system_proxy_cleared").get(0).getJSONObject("detail").getBoolean("remaining"));

        // A proxy of the network itself is the user's own: it is left alone.
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        LinkProperties properties = new LinkProperties();
        properties.setHttpProxy(ProxyInfo.buildDirectProxy("proxy.lan", 3128));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), properties);
        // With the network's own proxy in place, clearSystemProxy reports that proxy, changes
        // nothing and logs no second clear.
        assertEquals(Map.of("proxy", "proxy.lan:3128", "loopback", false, "network", true), ok("clearSystemProxy"));
        assertEquals(1, logged("system_proxy_cleared").size());
    }

    @Test
    public void logsExportIsAZipOfEnvironmentModuleCollectionAndLogs() throws Exception {
        // The event carries a token and a password under differently cased keys, nested in an
        // object and in an array. The export must drop both values and keep the user.
        DiagnosticLogger.instance.appendEvent(host.app, "login", new JSONObject().put("user", "miku")
                .put("nested", new JSONObject().put("accessToken", "t0k3n").put("list", new JSONArray().put(new JSONObject().put("Password", "p")))));
        File archive = new File((String) ok("exportLogs"));
        // The zip is written under harukiproxy-logs in the app's external files folder.
        assertEquals(new File(host.app.getExternalFilesDir(null), "harukiproxy-logs"), archive.getParentFile());
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(archive)) {
            zip.stream().map(ZipEntry::getName).forEach(names::add);
            JSONObject environment = new JSONObject(read(zip, "environment.json"));
            assertEquals("stopped", environment.getString("phase"));
            // This machine has no module installed: each file is reported missing, through su.
            JSONObject collection = new JSONObject(read(zip, "module/collection.json"));
            assertEquals("complete", collection.getString("status"));
            assertEquals(16, collection.getJSONArray("files").length());
            assertEquals("MISSING", collection.getJSONArray("files").getJSONObject(0).getString("status"));
            String log = read(zip, "haruki-000001.jsonl");
            assertTrue(log.contains("\"user\":\"miku\""));
            assertFalse(log.contains("t0k3n"));
            assertFalse(log.contains("\"p\""));
            // The export request is logged before the log is zipped, so it appears inside the
            // archive.
            assertTrue(log.contains("logs_export_requested"));
        }
        // The entries come in this order: environment, module collection, then the log files.
        assertEquals(List.of("environment.json", "module/collection.json", "haruki-000001.jsonl"), names);
        // logs_export_saved records the archive's size in bytes.
        assertEquals(archive.length(), logged("logs_export_saved").get(0).getJSONObject("detail").getLong("bytes"));
    }

    private static String read(ZipFile zip, String name) throws Exception {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void failureKeepsTheTopSixFramesFormatted() throws Exception {
        // The message must not reach the log, and the cause is reported by its simple class name.
        Throwable failure = new IllegalStateException("secret detail", new java.io.IOException());
        // Gives the failure the test's own call stack, which is deep enough that six frames are
        // kept out of more.
        failure.setStackTrace(new Throwable().getStackTrace());
        assertTrue(failure.getStackTrace().length > 6);
        DiagnosticLogger.instance.logFailure(host.app, "test_stage", failure);
        JSONObject detail = logged("failure").get(0).getJSONObject("detail");
        assertEquals("IllegalStateException", detail.getString("exception"));
        assertEquals("IOException", detail.getString("cause"));
        JSONArray frames = detail.getJSONArray("frames");
        assertEquals(6, frames.length());
        StackTraceElement top = failure.getStackTrace()[0];
        // Each frame is formatted as class.method:line.
        assertEquals(top.getClassName() + "." + top.getMethodName() + ":" + top.getLineNumber(), frames.getString(0));
        assertFalse(detail.toString().contains("secret detail"));
    }

    @Test
    public void logFilesRotateAtFourMebibytesAndTenFilesStay() throws Exception {
        File directory = new File(host.app.getCacheDir(), "rotation");
        LogFileWriter writer = new LogFileWriter(directory);
        // Each line is 1 MiB, and with its line break a file holds 4 lines, 4 × (1,048,576 + 1)
        // bytes. So 50 lines fill files 1 to 13, and keeping ten leaves 000004 to 000013.
        String line = "x".repeat(1024 * 1024);
        for (int index = 0; index < 50; index++) {
            writer.append(line);
        }
        String[] names = directory.list();
        java.util.Arrays.sort(names);
        assertEquals(10, names.length);
        assertEquals("haruki-000004.jsonl", names[0]);
        assertEquals("haruki-000013.jsonl", names[9]);
        assertEquals(4L * (1024 * 1024 + 1), new File(directory, names[0]).length());
    }
}
