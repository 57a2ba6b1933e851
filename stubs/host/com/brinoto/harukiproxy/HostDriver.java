/*
 * STAND-IN for the Flutter UI and the Android system, run by the README's start command
 * (mvn -q test-compile exec:exec@start -Dcalls=FILE). Under Robolectric it starts MainActivity and
 * sends each line of FILE through onMethodCall: a method name and its arguments as a JSON object
 * ("#" starts a comment). It prints each call ("> ") and its reply ("< ").
 * It does the system's part and no more: it starts TunnelVpnService for the Intents the app starts
 * and destroys it after stopSelf, answers the VPN consent screen, offers a network with INTERNET
 * and NOT_VPN, installs two of the allowed games with labels and launcher activities, and places
 * the eBPF collector stand-in (stubs/ebpf-collector.sh) where the app's native libraries lie.
 * Lines whose method starts with "host." act as the target app or the system:
 *   host.http {"path": "/api/suite"}     the game's HTTP request through the global proxy in force
 *   host.packet {"protocol": 17}         the game's IPv4 packet into the TUN (6 tcp, 17 udp, 1 icmp)
 *   host.waitPhase {"phase": "running"}  waits (30 s at most) for that capture phase
 *   host.wait {"ms": 1500}               lets the app run (its status poll is once a second)
 *   host.loseNetwork {}                  the network that the VPN session is bound to goes away
 *   host.files {}                        lists the output folder that selectOutputDirectory chose
 *   host.zip {}                          lists the entries of the zip that the last reply names
 */
package com.brinoto.harukiproxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.CaptureController;
import unnamed.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public final class HostDriver {
    /** The games installed: package, label, launcher activities. */
    public static final String[][] GAMES = {
            {"com.sega.pjsekai", "Colorful Stage JP", "Launcher", "SplashLauncher"},
            {"com.sega.ColorfulStage.en", "Colorful Stage EN", "Launcher"}};
    public Application app;
    public MainActivity activity;
    public ServiceController<TunnelVpnService> service;
    public boolean grantVpnConsent = true;
    public Reply lastReply;
    private int startId;

    public static void main(String[] args) {
        System.setProperty("haruki.calls", args[0]);
        org.junit.runner.Result result = new JUnitCore().run(HostDriver.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void drive() throws Exception {
        String calls = System.getProperty("haruki.calls");
        if (calls == null) {
            return;
        }
        start();
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            JSONObject arguments = new JSONObject(space < 0 ? "{}" : line.substring(space + 1));
            System.out.println("> " + line);
            Object reply = method.startsWith("host.") ? host(method, arguments) : call(method, (Map) CaptureController.toJavaValue(arguments));
            System.out.println("< " + reply);
        }
    }

    /** The system as the app finds it at its start, then the app's launch. */
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        int uid = 10200;
        for (String[] game : GAMES) {
            ApplicationInfo application = new ApplicationInfo();
            application.packageName = game[0];
            application.uid = uid++;
            application.nonLocalizedLabel = game[1];
            PackageInfo info = new PackageInfo();
            info.packageName = game[0];
            info.applicationInfo = application;
            shadowOf(app.getPackageManager()).installPackage(info);
            for (String launcher : Arrays.copyOfRange(game, 2, game.length)) {
                ResolveInfo resolve = new ResolveInfo();
                resolve.activityInfo = new ActivityInfo();
                resolve.activityInfo.packageName = game[0];
                resolve.activityInfo.name = game[0] + "." + launcher;
                resolve.activityInfo.applicationInfo = application;
                resolve.nonLocalizedLabel = game[1];
                shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
            }
        }
        // Under the app's own folders, which Robolectric removes after the run.
        File libraries = new File(app.getDataDir(), "native-libs");
        libraries.mkdirs();
        File collector = new File(libraries, "libharuki_ebpf.so");
        Files.copy(Paths.get("stubs/ebpf-collector.sh"), collector.toPath());
        collector.setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = libraries.getPath();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends one call through the channel and lets the app and the system run until it is answered. */
    public Reply call(String method, Map arguments) throws Exception {
        Reply reply = new Reply();
        activity.onMethodCall(method, arguments, reply);
        for (long deadline = System.currentTimeMillis() + 120_000; !reply.done; Thread.sleep(5)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no reply to " + method);
            }
            pump();
        }
        pump();
        return lastReply = reply;
    }

    /** The system's part: the main looper, the VPN consent screen, and the service's life. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            if (grantVpnConsent) {
                ShadowVpnService.setPrepareResult(null);
            }
            shadowOf(activity).receiveResult(consent.intent, grantVpnConsent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(TunnelVpnService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Object host(String method, JSONObject arguments) throws Exception {
        switch (method) {
            case "host.http":
                return sendHttp(arguments.optString("path", "/"));
            case "host.packet":
                return sendPacket(arguments.optInt("protocol", 17));
            case "host.waitPhase":
                return waitPhase(arguments.getString("phase"));
            case "host.wait":
                pumpUntil(() -> false, arguments.optLong("ms", 1000));
                return "waited";
            case "host.loseNetwork":
                ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
                for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                    callback.onLost(connectivity.getActiveNetwork());
                }
                pump();
                return "network lost";
            case "host.files":
                File[] files = new File(app.getExternalFilesDir(null), "harukiproxy-data").listFiles();
                return files == null ? "[]" : Arrays.toString(Arrays.stream(files).map(File::getName).sorted().toArray());
            case "host.zip":
                try (ZipFile zip = new ZipFile((String) lastReply.value)) {
                    return Arrays.toString(zip.stream().map(entry -> entry.getName() + " (" + entry.getSize() + " bytes)").toArray());
                }
            default:
                throw new IllegalArgumentException("unknown host action " + method);
        }
    }

    /** The game's request, sent as an app does to the global HTTP proxy in force; the status line is returned. */
    public String sendHttp(String path) throws Exception {
        String proxy = Settings.Global.getString(app.getContentResolver(), Settings.Global.HTTP_PROXY);
        // An empty host (":0") is no proxy, as the system takes it.
        if (proxy == null || proxy.startsWith(":")) {
            return "no global proxy: the request goes direct, past the capture";
        }
        int colon = proxy.lastIndexOf(':');
        try (Socket socket = new Socket(proxy.substring(0, colon), Integer.parseInt(proxy.substring(colon + 1)))) {
            socket.getOutputStream().write(("GET http://game-api.invalid" + path + " HTTP/1.1\r\nHost: game-api.invalid\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
        }
    }

    /** The game's IPv4 packet (from the TUN address 10.73.0.1) written into the device side of the TUN. */
    public String sendPacket(int protocol) throws Exception {
        if (ShadowVpnServiceBuilder.deviceSide == null) {
            return "no TUN established";
        }
        byte[] packet = new byte[36];
        byte[] header = {0x45, 0, 0, (byte) packet.length, 0, 1, 0, 0, 64, (byte) protocol, 0, 0, 10, 73, 0, 1, (byte) 192, 0, 2, 10};
        System.arraycopy(header, 0, packet, 0, header.length);
        new FileOutputStream(ShadowVpnServiceBuilder.deviceSide.getFileDescriptor()).write(packet);
        return "packet of " + packet.length + " bytes, protocol " + protocol;
    }

    public String waitPhase(String phase) throws Exception {
        return pumpUntil(() -> phase.equals(TunnelVpnService.phase), 30_000) ? "phase " + phase : "phase is still " + TunnelVpnService.phase;
    }

    /** Lets the app and the system run until the condition holds or the time is up; tells which. */
    public boolean pumpUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + timeoutMillis; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            pump();
        }
        return true;
    }

    /** The channel's reply to one call. */
    public static final class Reply implements ResultCallback {
        public volatile boolean done;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            done = true;
        }

        @Override
        public String toString() {
            return code == null ? "ok " + JSONObject.wrap(value) : "error " + code + ": " + message;
        }
    }
}
