/*
 * Runs one capture session for a chosen target app as a foreground VpnService. In "vpn" mode it
 * uses a TUN interface limited to that app, and in "system_proxy" mode it uses no TUN.
 * onStartCommand validates the intent extras, posts an ongoing notification, builds the TUN when
 * needed and hands the options to a single worker thread. stopTunnel is reached from the stop
 * action, VPN revocation, destruction or a failed start; it either cancels the native session or
 * releases the descriptor and outbound network itself. refreshSession turns native session info,
 * or the saved last-session file, into per-capture-type counters and a JSON string published
 * through static volatile fields. stateLock guards nativeHandle and the teardown decision, while
 * sessionLock serializes snapshot refreshes.
 */
package com.brinoto.harukiproxy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FileUtils;
import unnamed.StringUtils;
import unnamed.Equality;
import unnamed.NotificationHelper;
import unnamed.StatusLog;
import unnamed.Failure;
import unnamed.NetworkChangeCallback;
import unnamed.ListUtils;
import unnamed.TunnelRunnable;
import unnamed.DiagnosticLogger;
import unnamed.StringConcat;
import unnamed.OutputTreeWriter;
import unnamed.OutboundNetworkBinder;
import unnamed.SystemProxyManager;

public final class TunnelVpnService extends VpnService {
    /**
     * These static volatile fields let other components read the latest state without a service
     * reference. A failed start overwrites statusText, stateCode and stateDetail, and
     * refreshSession overwrites statusJson.
     */
    public static volatile String statusText = "\u672a\u542f\u52a8";
    public static volatile String stateCode = "not_started";
    public static volatile String stateDetail = "";
    public static volatile boolean running;
    public static volatile String phase = "stopped";
    public static volatile String statusJson = "{}";
    public static final StatusLog statusLog = new StatusLog(20);
    public OutputTreeWriter outputTree;
    /**
     * Highest event sequence already handled by this instance. refreshSession skips rows at or
     * below it, so each native event is logged and counted once.
     */
    public long lastSequence;
    /**
     * elapsedRealtime of the last stats emission, used to throttle tun_stats and udp_relay_stats
     * to one pair per 10 seconds unless a final snapshot forces it.
     */
    public long lastStatsTime;
    public int localSavedCount;
    public String saveError;
    /**
     * Zero means no native session is open. refreshSession and stopTunnel read it only under
     * stateLock.
     */
    public long nativeHandle;
    public volatile boolean stopRequested;
    public volatile boolean destroyed;
    public volatile boolean failed;
    public volatile boolean stopped;
    /**
     * Set on the first real start so that later start intents to this instance return at once
     * without a second session.
     */
    public boolean startRequested;
    /**
     * Becomes true once setup succeeds in either mode. While it is false, stopTunnel does all
     * teardown and stops the service itself.
     */
    public boolean tunEstablished;
    public ParcelFileDescriptor tunDescriptor;
    public SystemProxyManager systemProxy;
    public OutboundNetworkBinder outboundNetwork;
    public final Object sessionLock = new Object();
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public JSONObject eventsSnapshot = new JSONObject();
    /**
     * Maps each capture_type to an object holding captured, uploaded and failed counters plus the
     * latest upload message.
     */
    public final JSONObject captureCounts = new JSONObject();
    public String targetLabel = "";
    public final Object stateLock = new Object();
    /**
     * One thread, so the session runnable submitted at start never runs concurrently with another.
     */
    public final ExecutorService workerExecutor = Executors.newSingleThreadExecutor();
    public String captureMode = "vpn";

    /**
     * Rebuilds statusJson. With finalSnapshot true and no native handle, it reads the previous
     * snapshot from last-session.json and always emits stats. Afterwards it logs session_finished,
     * closes the capture log and rewrites that file with the new snapshot.
     */
    public final void refreshSession(boolean finalSnapshot) {
        synchronized (sessionLock) {
        try {
            JSONObject info = null;
            synchronized (stateLock) {
                // Holding stateLock here orders the info call against stopTunnel's cancel, which
                // takes the same lock.
                if (nativeHandle != 0L) {
                    info = new JSONObject(NativeTunnel.info(nativeHandle));
                } else if (finalSnapshot) {
                    Object lastResult;
                    try {
                        lastResult = new JSONObject(FileUtils.readText(FileUtils.resolve(getFilesDir(), "native-tunnel/last-session.json")));
                    } catch (Throwable readFailure) {
                        lastResult = new Failure(readFailure);
                    }
                    // A missing or unparsable file leaves info null, so no counters change but a
                    // snapshot is still built from the current counters.
                    info = lastResult instanceof Failure ? null : (JSONObject) lastResult;
                }
            }
            if (info != null) {
                long now = SystemClock.elapsedRealtime();
                // lastStatsTime starts at 0, so the first refresh logs. If stats went out at 25000
                // ms, a refresh at 31000 is skipped and one at 35000 logs again.
                if (finalSnapshot || now - lastStatsTime >= 10_000L) {
                    JSONObject traffic = info.optJSONObject("traffic");
                    if (traffic != null) DiagnosticLogger.instance.appendEvent(this, "tun_stats", traffic);
                    JSONObject udpRelay = info.optJSONObject("udp_relay");
                    if (udpRelay != null) DiagnosticLogger.instance.appendEvent(this, "udp_relay_stats", udpRelay);
                    lastStatsTime = now;
                }
                eventsSnapshot = new JSONObject().put("events", info.optJSONObject("events") == null ? new JSONObject() : info.optJSONObject("events"));
                JSONObject events = info.optJSONObject("events");
                JSONArray eventRows = events != null ? events.optJSONArray("events") : null;
                if (eventRows == null) eventRows = new JSONArray();
                for (int eventIndex = 0; eventIndex < eventRows.length(); eventIndex++) {
                    JSONObject record = eventRows.getJSONObject(eventIndex);
                    // Rows already seen are skipped. If lastSequence is 7 and the next row has
                    // sequence 10, an event_gap with missed = 2 is logged and lastSequence becomes
                    // 10.
                    if (record.optLong("sequence") <= lastSequence) continue;
                    if (record.optLong("sequence") > lastSequence + 1) {
                        DiagnosticLogger.instance.appendEvent(this, "event_gap", new JSONObject().put("missed", record.optLong("sequence") - lastSequence - 1));
                    }
                    lastSequence = record.optLong("sequence");
                    // Every new row is appended as a capture record before the kind filter, so
                    // rows of other kinds reach the log but not the counters.
                    DiagnosticLogger.instance.appendCaptureRecord(this, record);
                    String kind = record.optString("kind");
                    JSONObject detail = record.optJSONObject("detail") == null ? new JSONObject() : record.optJSONObject("detail");
                    String capture = detail.optString("capture_type");
                    if (!kind.equals("captured") && !kind.equals("uploaded") && !kind.equals("upload_skipped")) continue;
                    // A detail without capture_type counts under the empty-string key, because
                    // optString returns "" for a missing key.
                    JSONObject count = captureCounts.optJSONObject(capture);
                    if (count == null) captureCounts.put(capture, count = new JSONObject());
                    // For example, "captured" increments captured, "uploaded" with success true
                    // increments uploaded, and "uploaded" with success false increments failed.
                    String key = kind.equals("captured") ? "captured" : detail.optBoolean("success") ? "uploaded" : "failed";
                    // upload_skipped rows change no counter; they only update the message below.
                    if (!kind.equals("upload_skipped")) count.put(key, count.optInt(key) + 1);
                    // On failure, the detail's own message is preferred over the fixed fallback
                    // text.
                    if (kind.equals("uploaded") || kind.equals("upload_skipped")) count.put("message", detail.optBoolean("success") ? "\u6700\u8fd1\u4e0a\u4f20\u6210\u529f" : detail.optString("message", "\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u67e5\u770b\u65e5\u5fd7"));
                }
            }
            try {
                if (outputTree != null) outputTree.exportPending(FileUtils.resolve(getFilesDir(), "native-tunnel/pending-captures"), new NetworkChangeCallback(this, 1));
                // Cleared on each successful export, so saveError reflects only the latest
                // attempt.
                saveError = null;
            } catch (Exception saveFailure) {
                // Local storage is still the guaranteed export destination; SAF failure must not stop capture.
                saveError = "\u4fdd\u5b58\u5230\u6240\u9009\u76ee\u5f55\u5931\u8d25\uff1b\u6570\u636e\u5df2\u6682\u5b58\uff0c\u4e0b\u6b21\u542f\u52a8\u4f1a\u91cd\u8bd5\u3002\u8bf7\u68c0\u67e5\u76ee\u5f55\u6743\u9650\u548c\u5269\u4f59\u7a7a\u95f4\u3002";
            }
            // saveError is written as JSONObject.NULL rather than omitted, so readers always find
            // the key.
            JSONObject snapshot = new JSONObject().put("counts", captureCounts).put("localSaved", localSavedCount).put("saveError", saveError == null ? JSONObject.NULL : saveError).put("target", targetLabel).put("captureMode", captureMode).put("events", eventsSnapshot.optJSONObject("events") == null ? new JSONObject() : eventsSnapshot.optJSONObject("events"));
            statusJson = snapshot.toString();
            // The file is written last, after logging and closing the capture log, so it holds the
            // same snapshot that was just published.
            if (finalSnapshot) {
                DiagnosticLogger.instance.appendEvent(this, "session_finished", new JSONObject().put("failed", failed).put("counts", captureCounts).put("localSaved", localSavedCount).put("saveError", saveError == null ? JSONObject.NULL : saveError));
                DiagnosticLogger.instance.closeCapture(this);
                FileUtils.writeText(FileUtils.resolve(getFilesDir(), "native-tunnel/last-session.json"), snapshot.toString());
            }
        } catch (Exception fallbackFailure) {
            try {
                statusJson = new JSONObject().put("saveError", "\u65e0\u6cd5\u8bfb\u53d6\u6293\u5305\u7ed3\u679c\uff0c\u8bf7\u505c\u6b62\u540e\u91cd\u65b0\u542f\u52a8").toString();
            } catch (JSONException jsonFailure) {
                // put on a fresh object with a non-null string key is not expected to fail; if it
                // does, the checked exception escapes unchecked.
                throw sneakyThrow(jsonFailure);
            }
        }
        }
    }

    /**
     * Clears outboundNetwork in every case, so a second call finds null and does nothing.
     */
    public final void releaseOutboundNetwork() {
        try {
            OutboundNetworkBinder binder = outboundNetwork;
            if (binder != null) binder.close();
        } catch (Throwable releaseFailure) {
            // A close failure marks the session failed and surfaces a status update, but it does
            // not propagate to the caller.
            failed = true;
            DiagnosticLogger.instance.logFailure(this, "outbound_network_release", releaseFailure);
            StatusLog.update("network_restore_failed", "\u51fa\u7ad9\u7f51\u7edc\u6062\u590d\u5931\u8d25\uff0c\u8bf7\u9000\u51fa\u5e94\u7528\u540e\u91cd\u8bd5");
        } finally {
            outboundNetwork = null;
        }
    }

    /**
     * Can be called more than once, from the stop action, revocation, onDestroy or a failed start.
     * Only the first call while not yet stopped does any work.
     */
    public final void stopTunnel() {
        synchronized (stateLock) {
            if (stopped || stopRequested) return;
            DiagnosticLogger.logEvent(DiagnosticLogger.instance, this, "stop_requested");
            stopRequested = true;
            // A failed phase is kept so the final state in onDestroy still reports the failure.
            if (!phase.equals("failed")) phase = "stopping";
            long handle = nativeHandle;
            if (handle != 0L) {
                // With a native session open, this only cancels it; the descriptor and network are
                // not touched here.
                NativeTunnel.cancel(handle);
            } else if (!tunEstablished) {
                // The worker never started, so the TUN and outbound network are released here.
                ParcelFileDescriptor descriptor = tunDescriptor;
                if (descriptor != null) {
                    try {
                        descriptor.close();
                    } catch (IOException closeFailure) {
                        throw sneakyThrow(closeFailure);
                    }
                }
                tunDescriptor = null;
                releaseOutboundNetwork();
            }
        }
        // This runs outside stateLock. The service leaves the foreground and stops only when setup
        // never completed; otherwise stopped stays false here.
        if (!tunEstablished) {
            stopped = true;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    @Override public final void onDestroy() {
        // Set before stopTunnel so code observing the flag sees destruction already under way.
        destroyed = true;
        stopTunnel();
        workerExecutor.shutdown();
        scheduler.shutdown();
        // The phase becomes final only when stopTunnel actually stopped the service. Otherwise it
        // stays "stopping" or "failed".
        if (stopped) phase = failed ? "failed" : "stopped";
        super.onDestroy();
    }

    @Override public final void onRevoke() {
        DiagnosticLogger.logEvent(DiagnosticLogger.instance, this, "vpn_revoked");
        stopTunnel();
        super.onRevoke();
    }

    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, such as a system restart of the service, is treated like the explicit
        // stop action.
        if (intent == null || Equality.areEqual(intent.getAction(), "net.haruki.TUNNEL_STOP")) {
            stopTunnel();
            return START_NOT_STICKY;
        }
        if (startRequested) return START_NOT_STICKY;
        // A new session must not inherit a stale final snapshot from a previous run.
        FileUtils.resolve(getFilesDir(), "native-tunnel/last-session.json").delete();
        startRequested = true;
        DiagnosticLogger logger = DiagnosticLogger.instance;
        synchronized (logger) {
            logger.logProcessStart(this);
            DiagnosticLogger.captureId = UUID.randomUUID().toString();
            DiagnosticLogger.captureStartElapsed = SystemClock.elapsedRealtime();
            DiagnosticLogger.captureCount += 1L;
            // commit writes synchronously, so the active flag and count are stored before the
            // session proceeds.
            getSharedPreferences("haruki-diagnostics", MODE_PRIVATE).edit().putLong("capture_count", DiagnosticLogger.captureCount)
                    .putBoolean("capture_active", true).commit();
            DiagnosticLogger.logEvent(logger, this, "capture_attempt");
        }
        StatusLog.update("starting", "\u6b63\u5728\u542f\u52a8");
        phase = "starting";
        // Clears the previous session's status before the new one produces snapshots.
        statusJson = "{}";

        try {
            boolean autoUpload = intent.getBooleanExtra("autoUpload", false);
            boolean logRequests = intent.getBooleanExtra("logRequests", false);
            boolean saveCapture = intent.getBooleanExtra("saveCapture", false);
            String treeUri = intent.getStringExtra("outputTree");
            if (treeUri != null) outputTree = new OutputTreeWriter(this, Uri.parse(treeUri));
            // A missing options extra parses as an empty object, so every optString falls back to
            // its default.
            JSONObject options = new JSONObject(intent.getStringExtra("options") == null ? "{}" : intent.getStringExtra("options"));
            captureMode = options.optString("captureMode", "vpn");
            // Any mode other than the two listed aborts the start through the catch block below.
            if (!ListUtils.listOf("vpn", "system_proxy").contains(captureMode)) throw new IllegalArgumentException("\u672a\u77e5\u6293\u5305\u65b9\u5f0f");
            // Save to the output folder only when one was selected.
            options.put("save_to_output", treeUri != null);
            String storedTree = getSharedPreferences("haruki-storage", MODE_PRIVATE).getString("output_tree", null);
            String targetExtra = intent.getStringExtra("target");
            String target = targetExtra != null ? StringUtils.normalize(targetExtra).toString() : "";
            // An empty target or this app's own package is rejected. An uninstalled package makes
            // getApplicationInfo throw, which also lands in the catch.
            if (target.length() <= 0 || target.equals(getPackageName())) throw new IllegalArgumentException("\u8bf7\u9009\u62e9\u6e38\u620f");
            // Rejected because a target sharing this app's UID could not be separated from the
            // proxy's own traffic.
            if (getPackageManager().getApplicationInfo(target, 0).uid == getApplicationInfo().uid) throw new IllegalArgumentException("\u76ee\u6807\u4e0d\u80fd\u4e0e\u4ee3\u7406\u5171\u7528 UID");
            // uploadDestination records "custom" whenever uploadEndpoint is non-empty.
            logger.appendEvent(this, "session_start", new JSONObject().put("targetPackage", target).put("captureMode", captureMode).put("upstreamConfigured", !StringUtils.isBlank(options.optString("upstreamProxy"))).put("autoUpload", autoUpload).put("saveCapture", saveCapture).put("logRequests", logRequests).put("uploadDestination", options.optString("uploadEndpoint").length() == 0 ? "haruki_toolbox_v3" : "custom"));
            targetLabel = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(target, 0)).toString();
            // VPN consent is needed only in vpn mode; prepare returns a non-null intent while
            // consent is missing.
            if (Equality.areEqual(captureMode, "vpn") && VpnService.prepare(this) != null) throw new IllegalStateException("\u9700\u8981 VPN \u6388\u6743");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            int sdk = Build.VERSION.SDK_INT;
            // Notification channels exist only from API 26, and the builder below uses the
            // channel-aware helper on those versions.
            if (sdk >= 26) {
                notificationManager.createNotificationChannel(NotificationHelper.createNotificationChannel());
            }
            // Distinct request codes 1 and 2 keep the open and stop PendingIntents from replacing
            // each other.
            PendingIntent open = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            PendingIntent stop = PendingIntent.getService(this, 2, new Intent(this, TunnelVpnService.class).setAction("net.haruki.TUNNEL_STOP"), PendingIntent.FLAG_IMMUTABLE);
            Notification notification = (sdk >= 26 ? NotificationHelper.createNotificationBuilder(this) : new Notification.Builder(this))
                    .setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("HarukiProxy \u6b63\u5728\u6293\u5305")
                    .setContentText(targetLabel + (autoUpload ? " \u00b7 \u6b63\u5728\u6355\u83b7\u5e76\u81ea\u52a8\u4e0a\u4f20" : saveCapture ? " \u00b7 \u4fdd\u5b58\u5230\u672c\u5730" : " \u00b7 \u7f51\u7edc\u8bca\u65ad"))
                    .setContentIntent(open).setOngoing(true)
                    .addAction(new Notification.Action.Builder(null, "\u505c\u6b62", stop).build())
                    .build();
            // API 34 and later go through the helper, while older versions call startForeground
            // directly with id 4203.
            if (sdk >= 34) NotificationHelper.startForeground(this, notification); else startForeground(4203, notification);

            Network underlying = null;
            if (Equality.areEqual(captureMode, "vpn")) {
                outboundNetwork = new OutboundNetworkBinder(this, new NetworkChangeCallback(this, 0));
                // The bound network becomes the VPN's underlying network below, so the null check
                // there fails only in vpn mode.
                underlying = outboundNetwork.bindNetwork();
            }
            OutboundNetworkBinder dnsBinder = outboundNetwork;
            // Without a binder, as in system_proxy mode, the fixed fallback address is used. That
            // value is passed on only in vpn mode.
            String dnsServer = dnsBinder != null ? dnsBinder.getDnsServer() : "223.5.5.5";
            if (Equality.areEqual(captureMode, "vpn")) {
                options.put("vpn_dns_server", dnsServer);
                logger.appendEvent(this, "vpn_dns_configured", new JSONObject().put("mode", "real_dns_udp").put("server", dnsServer).put("fakeIp", false).put("ipv6Answers", false));
            }
            if (Equality.areEqual(captureMode, "vpn")) {
                Builder tunBuilder = new Builder().setSession("HarukiProxy").setMtu(1500).addAddress("10.73.0.1", 32).addRoute("0.0.0.0", 0).addDnsServer(dnsServer).addAllowedApplication(target).setBlocking(false);
                if (underlying == null) throw new IllegalArgumentException("Required value was null.");
                // Keep the original network as the VPN's underlying network.
                ParcelFileDescriptor descriptor = tunBuilder.setUnderlyingNetworks(new Network[] { underlying })
                        .establish();
                // establish returns null if VPN consent was withdrawn meanwhile, so that case is
                // turned into a start failure.
                if (descriptor == null) throw new IllegalStateException("\u521b\u5efa TUN \u5931\u8d25");
                tunDescriptor = descriptor;
            }
            if (Equality.areEqual(captureMode, "vpn")) logger.appendEvent(this, "vpn_tun_established", new JSONObject().put("underlyingNetwork", String.valueOf(underlying)).put("underlyingConfiguredBy", "builder"));
            // This is set in both modes. From here on, stopTunnel leaves teardown to the session
            // rather than stopping the service directly.
            tunEstablished = true;
            // The runnable receives the mutated options, including save_to_output and
            // vpn_dns_server, together with the stored output tree URI.
            workerExecutor.execute(new TunnelRunnable(this, options, storedTree, saveCapture, autoUpload, logRequests));
        } catch (Throwable throwable) {
            DiagnosticLogger.instance.logFailure(this, "service_start", throwable);
            failed = true;
            String failureText = StringConcat.concat("\u542f\u52a8\u5931\u8d25\uff1a", throwable.getMessage());
            stateCode = "start_failed";
            stateDetail = throwable.getMessage() == null ? "" : throwable.getMessage();
            statusText = failureText;
            stopTunnel();
        }
        // Always START_NOT_STICKY, so the system does not restart a stopped capture on its own.
        return START_NOT_STICKY;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception is thrown as
        // is. The RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
