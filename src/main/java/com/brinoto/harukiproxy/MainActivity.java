/*
 * Receives calls from the UI's method channel and sends each to the code that does the job.
 * Diagnostics run on the controller's executor, and their replies are posted back to the UI
 * thread. A capture start builds the service intent and asks for VPN consent when needed; while
 * consent is pending, the intent and callback wait in captureController.pendingResult until
 * onActivityResult. onCreate must run first, because every other method uses captureController.
 */
package com.brinoto.harukiproxy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import unnamed.CaptureController;
import unnamed.CertStatusReporter;
import unnamed.DiagnosticTask;
import unnamed.FileUtils;
import unnamed.DiagnosticUtils;
import unnamed.ListUtils;
import unnamed.MapUtils;
import unnamed.NoArgFunction;
import unnamed.OutputDirTask;
import unnamed.Pair;
import unnamed.ResultCallback;
import unnamed.ResultTask;
import unnamed.StorageUtils;

/**
 * The app's start. The Flutter UI calls onMethodCall through its method channel; each method is
 * handed to the code that does the job, and the reply goes back through the ResultCallback.
 */
public final class MainActivity extends Activity {
    /**
     * Links the consent request made in startCapture to the check in onActivityResult.
     */
    public static final int VPN_CONSENT_REQUEST = 1;
    /** DiagnosticTask's kinds, in order. */
    public static final List DIAGNOSTIC_METHODS = ListUtils.listOf("tunnelState", "probeEbpf", "proxySettings", "clearSystemProxy", "listApps", "exportLogs");
    public CaptureController captureController;
    public Map unlockedStates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here and then shared by every method call for the activity's lifetime.
        captureController = new CaptureController(this);
        unlockedStates = StorageUtils.getFeatureStates(this);
    }

    public final void onMethodCall(String method, Map arguments, ResultCallback result) {
        try {
            // The position in DIAGNOSTIC_METHODS is also the DiagnosticTask kind, so the list's
            // order matters: "probeEbpf" gives kind 1.
            int kind = DIAGNOSTIC_METHODS.indexOf(method);
            if (kind >= 0) {
                runInBackground(new DiagnosticTask(captureController, kind), result);
            } else if (method.equals("startCapture")) {
                startCapture(arguments, result);
            } else if (method.equals("stopCapture")) {
                // The reply is sent as soon as the stop intent is handed to the service, not when
                // the tunnel has stopped.
                startService(new Intent(this, TunnelVpnService.class).setAction("net.haruki.TUNNEL_STOP"));
                result.success(null);
            } else if (method.equals("outputDirectory")) {
                // The task itself replies on the executor; nothing more is sent from here.
                captureController.executor.execute(new OutputDirTask(this, result));
            } else if (method.equals("selectOutputDirectory")) {
                result.success(StorageUtils.setupOutputTree(this));
            } else if (method.equals("certificateStatus")) {
                captureController.executor.execute(() -> reportCertificateStatus(result));
            } else {
                result.error("unknown_method", "未知方法：" + method, null);
            }
        } catch (Exception failure) {
            // Uses the method name as the error code. This catches only failures thrown before the
            // work is handed off; executor work replies with its own errors.
            result.error(method, failure.getMessage(), null);
        }
    }

    private void runInBackground(NoArgFunction task, ResultCallback result) {
        // Both the success and failure replies go through runOnUiThread. Catching Throwable means
        // every task sends exactly one reply.
        captureController.executor.execute(() -> {
            try {
                Object value = task.invoke();
                runOnUiThread(new ResultTask(result, value));
            } catch (Throwable failure) {
                runOnUiThread(() -> result.error("failed", failure.getMessage(), null));
            }
        });
    }

    private void startCapture(Map arguments, ResultCallback result) throws Exception {
        // A target that is not a String throws here, and onMethodCall reports it.
        String target = (String) arguments.get("target");
        captureController.checkStart(captureController.allowedPackages.contains(target), "target_not_allowed", "请选择支持的游戏");
        String options = (String) arguments.get("options");
        // Boolean.TRUE.equals turns a missing or non-boolean flag into false.
        Intent intent = new Intent(this, TunnelVpnService.class).putExtra("target", target).putExtra("options", options)
                .putExtra("autoUpload", Boolean.TRUE.equals(arguments.get("autoUpload")))
                .putExtra("saveCapture", Boolean.TRUE.equals(arguments.get("saveCapture")))
                .putExtra("logRequests", Boolean.TRUE.equals(arguments.get("logRequests")));
        // Any failure here propagates to onMethodCall's catch.
        Map storage = getPermissionState();
        if (Boolean.TRUE.equals(storage.get("selected"))) {
            // Uses the same preferences file and key as getPermissionState, passing the stored
            // tree only when a folder is selected.
            intent.putExtra("outputTree", getSharedPreferences("haruki-storage", MODE_PRIVATE).getString("output_tree", null));
        }
        // Null options are read as "{}", so the mode falls back to "vpn". Any other mode skips the
        // consent step.
        String mode = new JSONObject(options == null ? "{}" : options).optString("captureMode", "vpn");
        // VpnService.prepare returns null once consent is already held, so the capture starts at
        // once.
        Intent consent = mode.equals("vpn") ? VpnService.prepare(this) : null;
        if (consent != null) {
            // Replaces any earlier pending start; only the latest call gets a reply from
            // onActivityResult.
            captureController.pendingResult = new Pair(intent, result);
            startActivityForResult(consent, VPN_CONSENT_REQUEST);
            // The reply now comes from onActivityResult, not from this call.
            return;
        }
        captureController.startCapture(intent, result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Pair pending = captureController.pendingResult;
        // Results for other request codes, or results that arrive with nothing pending, are
        // ignored.
        if (requestCode != VPN_CONSENT_REQUEST || pending == null) return;
        // Cleared before replying, so a repeated result cannot reply twice.
        captureController.pendingResult = null;
        if (resultCode == RESULT_OK) {
            captureController.startCapture((Intent) pending.first, (ResultCallback) pending.second);
        } else {
            ((ResultCallback) pending.second).error("vpn_denied", "需要 VPN 授权", null);
        }
    }

    /**
     * The capture engine's CA against the system CA store of this API level (the store from API 34
     * on is counted experimental).
     */
    private void reportCertificateStatus(ResultCallback result) {
        // Null when ca.pem is missing or unparsable; in that case matches stays false.
        String fingerprint = certificateFingerprint(FileUtils.resolve(getFilesDir(), "native-tunnel/ca.pem"));
        boolean experimental = Build.VERSION.SDK_INT >= 34;
        // From API 34 on, the store read is the conscrypt APEX one, and the result is flagged as
        // experimental.
        File store = new File(experimental ? "/apex/com.android.conscrypt/cacerts" : "/system/etc/security/cacerts");
        boolean matches = false;
        // Null when the path is not a readable directory, which skips the scan.
        File[] certificates = store.listFiles();
        if (fingerprint != null && certificates != null) {
            for (File certificate : certificates) {
                // Hashes every file in the store, with no early exit; unreadable files give null
                // and never match.
                matches |= fingerprint.equals(certificateFingerprint(certificate));
            }
        }
        // Sends the reply on the UI thread, like the other replies.
        runOnUiThread(new CertStatusReporter(result, fingerprint, store.isDirectory(), experimental, store.getPath(), matches, this));
    }

    /** The hex SHA-256 of the certificate's DER encoding, or null when the file holds none. */
    public static String certificateFingerprint(File file) {
        try (InputStream input = new FileInputStream(file)) {
            // Compares DER encodings, so the same certificate matches however its file is encoded.
            return DiagnosticUtils.sha256Hex(CertificateFactory.getInstance("X.509").generateCertificate(input).getEncoded());
        } catch (Exception unreadable) {
            // Any read or parse failure gives null, so one bad file does not end the scan.
            return null;
        }
    }

    /** The output folder's state, or selected=false with the feature states when none is stored. */
    public final Map getPermissionState() throws FileNotFoundException {
        String tree = getSharedPreferences("haruki-storage", MODE_PRIVATE).getString("output_tree", null);
        if (tree == null) {
            // Keeps the key order given here in the map.
            return MapUtils.mapOf(new Pair("selected", Boolean.FALSE), new Pair("unlocked", StorageUtils.getFeatureStates(this)));
        }
        return StorageUtils.buildSettingsMap(this, Uri.parse(tree));
    }
}
