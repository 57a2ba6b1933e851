/*
 * Runs one capture session for the tunnel service, from start to teardown. It restores leftover
 * proxy settings, releases the previous output tree writer and probes the stored tree URI to set
 * cn_access in the config. Under the service's stateLock it then creates the native tunnel; in
 * system_proxy mode it also points the system proxy at the engine's loopback port. After marking
 * the service running and scheduling a status poller, it blocks in NativeTunnel.run. Every early
 * return or failure still passes through the finally block, which restores the proxy, destroys the
 * handle, closes the TUN descriptor and stops the service.
 */
package unnamed;

import android.app.Service;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.brinoto.harukiproxy.NativeTunnel;
import com.brinoto.harukiproxy.TunnelVpnService;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class TunnelRunnable implements Runnable {

    public final TunnelVpnService tunnelVpnService;
    public final JSONObject config;
    /**
     * A tree URI string; when it is null the probe is skipped and cn_access is false.
     */
    public final String storedTree;
    public final boolean saveCapture;
    public final boolean autoUpload;
    public final boolean logRequests;

    public TunnelRunnable(TunnelVpnService tunnelVpnService, JSONObject config, String storedTree, boolean saveCapture, boolean autoUpload, boolean logRequests) {
        this.tunnelVpnService = tunnelVpnService;
        this.config = config;
        this.storedTree = storedTree;
        this.saveCapture = saveCapture;
        this.autoUpload = autoUpload;
        this.logRequests = logRequests;
    }

    @Override
    public final void run() {
        try {
            try {
                // Settings left over from an earlier session are put back before a new session
                // changes them.
                if (SystemProxyManager.isProxyRestoreScriptPresent(tunnelVpnService)) {
                    new SystemProxyManager(tunnelVpnService).restoreSettings();
                }
                // Any earlier output tree writer is released before a new probe is made.
                OutputTreeWriter previousWriter = tunnelVpnService.outputTree;
                if (previousWriter != null) {
                    previousWriter.release();
                }
                boolean cnAccess;
                if (storedTree != null) {
                    cnAccess = new OutputTreeWriter(tunnelVpnService, Uri.parse(storedTree)).probe();
                } else {
                    cnAccess = false;
                }
                // The probe result is written into the config before it is serialized for
                // NativeTunnel.create, so the engine receives it.
                config.put("cn_access", cnAccess);
                long handle;
                // Creating and storing the handle under stateLock, only when no stop was
                // requested, ensures the teardown in finally finds it in nativeHandle.
                synchronized (tunnelVpnService.stateLock) {
                    if (tunnelVpnService.stopRequested) {
                        // Returning here still runs the finally teardown below.
                        return;
                    }
                    String engineDir = FileUtils.resolve(tunnelVpnService.getFilesDir(), "native-tunnel").getAbsolutePath();
                    handle = NativeTunnel.create(engineDir, saveCapture, autoUpload, logRequests, config.toString());
                    tunnelVpnService.nativeHandle = handle;
                }
                int tunFd = -1;
                if (Equality.areEqual(tunnelVpnService.captureMode, "system_proxy")) {
                    // The listen address comes from engine.listen in the tunnel's info JSON; a
                    // non-loopback address throws, and the catch block then marks the session
                    // failed.
                    String listen = new JSONObject(NativeTunnel.info(handle)).getJSONObject("engine").getString("listen");
                    if (!listen.startsWith("127.0.0.1:")) {
                        throw new IllegalArgumentException("HTTP 代理未监听本机地址");
                    }
                    // The manager is stored on the service before enable is called, so the finally
                    // block restores settings even if enable throws.
                    SystemProxyManager systemProxyManager = tunnelVpnService.systemProxy = new SystemProxyManager(tunnelVpnService);
                    int portStart = listen.lastIndexOf(':');
                    systemProxyManager.enable(Integer.parseInt(portStart != -1
                            ? listen.substring(portStart + 1) : listen));
                }
                // A second stop check keeps a stop that arrives during proxy setup from marking
                // the service running.
                synchronized (tunnelVpnService.stateLock) {
                    if (tunnelVpnService.stopRequested) {
                        return;
                    }
                    DiagnosticLogger.logEvent(DiagnosticLogger.instance, tunnelVpnService, Equality.areEqual(tunnelVpnService.captureMode, "vpn") ? "vpn_running" : "system_proxy_running");
                    TunnelVpnService.running = true;
                    TunnelVpnService.phase = "running";
                    StatusLog.update("running", "正在捕获数据，请打开游戏并且进入需要捕获数据的页面");
                    // The poller runs at once and then with a one-second gap between runs, until
                    // the scheduler is shut down in finally.
                    tunnelVpnService.scheduler.scheduleWithFixedDelay(new StatusPoller(tunnelVpnService), 0L, 1L, TimeUnit.SECONDS);
                }
                // Only vpn mode passes a real TUN file descriptor; other modes pass -1.
                if (Equality.areEqual(tunnelVpnService.captureMode, "vpn")) {
                    tunFd = tunnelVpnService.tunDescriptor.getFd();
                }
                // This call blocks until the native tunnel ends, and the teardown follows.
                NativeTunnel.run(handle, tunFd);
            } catch (Throwable failure) {
                // A failure after a stop request counts as part of the stop and is not reported;
                // otherwise it is logged, and a null message becomes an empty detail.
                if (!tunnelVpnService.stopRequested) {
                    DiagnosticLogger.instance.logFailure(tunnelVpnService, "native_tunnel", failure);
                    TunnelVpnService.stateCode = "failed";
                    TunnelVpnService.stateDetail = failure.getMessage() == null ? "" : failure.getMessage();
                    TunnelVpnService.statusText = "捕获失败：" + failure.getMessage();
                    tunnelVpnService.failed = true;
                    TunnelVpnService.phase = "stopping";
                }
            } finally {
                // A proxy restore failure is caught on its own so the handle and descriptor are
                // still released; it sets failed, which suppresses the stopped message below.
                try {
                    SystemProxyManager systemProxyManager = tunnelVpnService.systemProxy;
                    if (systemProxyManager != null) {
                        systemProxyManager.restoreSettings();
                    }
                } catch (Throwable restoreError) {
                    tunnelVpnService.failed = true;
                    StatusLog.update("proxy_restore_failed", "系统代理恢复失败，请重新打开应用修复后再联网");
                    DiagnosticLogger.instance.logFailure(tunnelVpnService, "system_proxy_restore", restoreError);
                }
                synchronized (tunnelVpnService.stateLock) {
                    long handle = tunnelVpnService.nativeHandle;
                    // The handle is zeroed once it is destroyed, so a later teardown does not
                    // destroy it twice.
                    if (handle != 0L) {
                        NativeTunnel.destroy(handle);
                        tunnelVpnService.nativeHandle = 0L;
                    }
                    ParcelFileDescriptor descriptor = tunnelVpnService.tunDescriptor;
                    if (descriptor != null) {
                        descriptor.close();
                    }
                    tunnelVpnService.tunDescriptor = null;
                    tunnelVpnService.releaseOutboundNetwork();
                    TunnelVpnService.running = false;
                }
                tunnelVpnService.scheduler.shutdown();
                tunnelVpnService.refreshSession(true);
                synchronized (tunnelVpnService.stateLock) {
                    // Only a session without failure reports stopped; a failed session keeps its
                    // failure status text.
                    if (!tunnelVpnService.failed) {
                        TunnelVpnService.phase = "stopping";
                        StatusLog.update("stopped", "已停止捕获");
                    }
                }
                tunnelVpnService.stopped = true;
                // If the service is already destroyed, the final phase is set here to failed or
                // stopped.
                if (tunnelVpnService.destroyed) {
                    TunnelVpnService.phase = tunnelVpnService.failed ? "failed" : "stopped";
                }
                tunnelVpnService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                tunnelVpnService.stopSelf();
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows a checked exception from run(), which cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
