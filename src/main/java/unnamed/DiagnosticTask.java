/*
 * Runs one of six diagnostic or maintenance operations against the host controller's activity,
 * chosen by the kind fixed at construction. Kind 0 describes tunnel state, 1 runs the root eBPF
 * probe, 2 snapshots proxy settings, 3 clears a leftover system proxy while capture is idle, 4
 * lists launchable target apps, and any other value exports logs to a zip and returns its path.
 * JSON results go through CaptureController.toJavaValue before being returned. Any exception leaves
 * invoke unchecked through sneakyThrow.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ProxyInfo;
import android.os.Build;

import com.brinoto.harukiproxy.TunnelVpnService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The kind selects the branch taken in invoke, and the host supplies the activity that every
 * branch uses as its context.
 */
public final class DiagnosticTask implements NoArgFunction {
  public final int kind;
  public final CaptureController host;

  public DiagnosticTask(CaptureController captureController, int kind) {
    this.kind = kind;
    this.host = captureController;
  }

  @Override
  public final Object invoke() {
    try {
      switch (this.kind) {
        case 0: {
          return CaptureController.toJavaValue(TunnelState.describe(host.activity));
        }
        case 1: {
          Context context = host.activity;
          // The marker sits in the app's files directory, so it survives process death and reboot,
          // and it is the only state shared between successive probes.
          File pendingMarker = FileUtils.resolve(context.getFilesDir(), "ebpf-probe-pending");
          // This supplier gives the token written into the marker, and a later run compares the
          // stored text against the value from the same kind of supplier.
          ValueSupplier markerValue = new ValueSupplier();
          Object result;
          // Every failure in this block, including the precondition checks, is caught below and
          // becomes a supported=false result instead of escaping.
          try {
            File collector = new File(context.getApplicationInfo().nativeLibraryDir, "libharuki_ebpf.so");
            // Without the collector library the probe stops here, before any root call is made.
            if (!collector.isFile()) {
              throw new IllegalArgumentException("此安装包不含 eBPF 采集器（仅 arm64 提供）");
            }
            // A non-null reason from the kernel-version and SDK check aborts the probe, using that
            // reason as the message.
            String kernelError = EbpfProbeResult.kernelUnsupportedReason(System.getProperty("os.version"), Build.VERSION.SDK_INT);
            if (kernelError != null) {
              throw new IllegalStateException(kernelError);
            }
            // If any one of the listed paths exists, the probe aborts.
            for (String path : (List<String>) EbpfProbeResult.userModeKernelPaths) {
              if (new File(path).exists()) {
                throw new IllegalStateException("光速虚拟机等用户态内核不支持 eBPF");
              }
            }
            // A marker left over from an earlier probe means that probe never finished.
            String crashReason = null;
            if (pendingMarker.isFile()) {
              Object stored;
              try {
                stored = StringChecks.trim(FileUtils.readText(pendingMarker)).toString();
              } catch (Throwable readError) {
                stored = new Failure(readError);
              }
              // An unreadable marker counts as empty, and an empty or mismatched token is treated
              // as a crash.
              String previous = (String) (stored instanceof Failure ? "" : stored);
              String current = (String) markerValue.invoke();
              // Only a non-empty stored token equal to the current one is deleted as harmless. On
              // the crash path this method throws before touching the marker, so repeated calls
              // here keep failing the same way.
              if (previous.length() <= 0 || !previous.equals(current)) {
                crashReason = "上次检测 eBPF 时系统异常重启，已停止自动检测";
              } else {
                pendingMarker.delete();
              }
            }
            if (crashReason != null) {
              throw new IllegalStateException(crashReason);
            }
            // Parent directories are created so the write succeeds, because the marker must exist
            // before su runs for a crash during the probe to be detected next time.
            File parentFile = pendingMarker.getParentFile();
            if (parentFile != null) {
              parentFile.mkdirs();
            }
            String value = (String) markerValue.invoke();
            // A null token is written as empty text, which the next check treats as a crash.
            FileUtils.writeText(pendingMarker, value != null ? value : "");
            Pair output;
            try {
              // The collector runs with --probe through su. Below, output.first is read as the
              // exit code and output.second as the text output.
              output = DiagnosticUtils.runCommand(65536, 60L, ListUtils.listOf("su", "-c", collector.getAbsolutePath() + " --probe"));
            } catch (IOException ioException) {
              // Failing to start su at all is reported as no root available.
              throw new IllegalStateException("未检测到 Root（su 不可用）");
            } finally {
              // The marker is removed on every outcome of the run, including exceptions, so only a
              // process or system death leaves it behind.
              pendingMarker.delete();
            }
            int exitCode = ((Number) output.first).intValue();
            // The collector prints its JSON result as the last line starting with '{'.
            List lines = StringChecks.lines((String) output.second);
            // The scan goes from the last line backwards, so earlier log lines that start with '{'
            // are ignored.
            ListIterator iterator = lines.listIterator(lines.size());
            String jsonLine = null;
            while (iterator.hasPrevious()) {
              Object line = iterator.previous();
              if (StringUtils.hasPrefix(StringChecks.trim((String) line).toString(), "{")) {
                jsonLine = (String) line;
                break;
              }
            }
            if (jsonLine == null) {
              // When no JSON line is found, exit code 0 means the collector printed nothing
              // usable, and any other code is attributed to a root denial or an su failure.
              String message = exitCode == 0 ? "采集器没有返回结果" : "Root 授权被拒绝或 su 执行失败";
              throw new IllegalStateException(message);
            }
            // A malformed JSON line throws here and is caught like any other probe error.
            result = new JSONObject(StringChecks.trim(jsonLine).toString());
          } catch (Throwable probeError) {
            result = new Failure(probeError);
          }
          // At this point result is either the parsed object or a Failure, and a failure is
          // turned into {"supported": false, "reason": message}, with fallback text when the
          // message is null.
          Throwable failure = Result.exceptionOrNull(result);
          if (failure != null) {
            JSONObject unsupported = new JSONObject().put("supported", false);
            String message = failure.getMessage();
            result = unsupported.put("reason", message == null ? "检测失败" : message);
          }
          // From here result is always a JSONObject; it is logged, stored in
          // EbpfProbeResult.lastResult, and returned.
          JSONObject probe = (JSONObject) result;
          DiagnosticLogger.instance.appendEvent(context, "ebpf_probe", probe);
          EbpfProbeResult.lastResult = probe;
          return CaptureController.toJavaValue(probe);
        }
        case 2: {
          return ProxySettings.snapshot(host.activity);
        }
        case 3: {
          // While the tunnel is in any of these states, clearing is refused with an error report.
          List activeStates = ListUtils.listOf("starting", "running", "stopping");
          Object settingsAfter = null;
          if (!activeStates.contains(TunnelVpnService.phase)) {
            Activity activity = host.activity;
            SystemProxyManager proxyManager = new SystemProxyManager(activity);
            // Holding the shared lock keeps the load, the check, the clear and the fresh snapshot
            // together against other holders of SystemProxyManager.LOCK.
            synchronized (SystemProxyManager.LOCK) {
              proxyManager.load();
              Map settings = ProxySettings.snapshot(activity);
              // The proxy is cleared only when one is set and the network entry is not TRUE. With
              // network=TRUE it is left alone, but a fresh snapshot is still returned.
              if (settings.get("proxy") != null && !Equality.areEqual(settings.get("network"), Boolean.TRUE)) {
                proxyManager.setProxy(ProxySettings.emptyProxy());
                // The value is read back so the logged event records whether any proxy remains
                // after clearing.
                ProxyInfo remaining = proxyManager.getProxy();
                JSONObject event = new JSONObject().put("loopback", settings.get("loopback"))
                    .put("remaining", remaining != null);
                DiagnosticLogger.instance.appendEvent(activity, "system_proxy_cleared", event);
              }
              settingsAfter = ProxySettings.snapshot(activity);
            }
          } else {
            ErrorReporter.report("请先停止抓包");
          }
          return settingsAfter;
        }
        case 4: {
          // A package with several launcher activities appears several times in the query, so only
          // the first entry for each package is kept.
          Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
          Context context = host.activity;
          List<ResolveInfo> launchables = context.getPackageManager().queryIntentActivities(intent, 0);
          HashSet<String> seenPackages = new HashSet<>();
          ArrayList<ResolveInfo> distinct = new ArrayList<>();
          for (ResolveInfo info : launchables) {
            if (seenPackages.add(info.activityInfo.packageName)) {
              distinct.add(info);
            }
          }
          ArrayList<ResolveInfo> selected = new ArrayList<>();
          int size = distinct.size();
          int index = 0;
          while (index < size) {
            ResolveInfo info = distinct.get(index);
            index++;
            // Only packages in the controller's allowedPackages are kept, in query order until the
            // sort below.
            if (host.allowedPackages.contains(info.activityInfo.packageName)) {
              selected.add(info);
            }
          }
          ArrayList<Object> apps = new ArrayList<>(IterableCollector.sizeOf(selected));
          int selectedSize = selected.size();
          int position = 0;
          while (position < selectedSize) {
            ResolveInfo info = selected.get(position);
            position++;
            // Each app becomes a map with its package name and its label as loaded by the package
            // manager.
            apps.add(MapUtils.mapOf(new Pair("package", info.activityInfo.packageName), new Pair("name", info.loadLabel(context.getPackageManager()).toString())));
          }
          // The final order comes from ResolveLabelComparator, not from the query.
          return Joiner.sortedWith(apps, new ResolveLabelComparator());
        }
        default: {
          Activity activity = host.activity;
          File exportDir = StorageUtils.getExternalSubdir(activity, "harukiproxy-logs");
          long millis = System.currentTimeMillis();
          String uuid = UUID.randomUUID().toString();
          // The name joins the current milliseconds with the first 8 UUID characters, e.g.
          // HarukiProxy-logs-<millis>-<8 chars>.zip, so exports in the same millisecond still
          // differ.
          String name = "HarukiProxy-logs-" + millis + "-" + StringChecks.take(uuid, 8) + ".zip";
          File archive = new File(exportDir, name);
          StorageUtils.writeAtomically(archive, new PayloadWriter(1, activity));
          // The archive length is read after writeAtomically returns, so the logged byte count is the
          // size of the finished file.
          JSONObject event = new JSONObject().put("mode", "compatible").put("bytes", archive.length());
          DiagnosticLogger.instance.appendEvent(activity, "logs_export_saved", event);
          return archive.getAbsolutePath();
        }
      }
    } catch (Throwable throwable) {
      // Checked exceptions from any branch are rethrown unchanged and undeclared, so callers see
      // the original exception type.
      throw sneakyThrow(throwable);
    }
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
