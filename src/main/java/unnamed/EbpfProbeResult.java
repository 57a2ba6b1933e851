package unnamed;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** The eBPF probe's preconditions and its last result. */
public final class EbpfProbeResult {
    /** Files that user-mode kernels (app-hosted virtual machines) place; eBPF is absent there. */
    public static final List userModeKernelPaths = ListUtils.listOf("/system/bin/vmos", "/system/lib64/libvmkernel.so", "/proc/self/root/.proot");
    public static volatile JSONObject lastResult;

    /** Why this kernel or Android version cannot run the collector, or null when it can. */
    public static String kernelUnsupportedReason(String osVersion, int sdk) {
        Matcher version = Pattern.compile("^(\\d+)\\.(\\d+)").matcher(osVersion == null ? "" : osVersion);
        if (!version.find()) {
            return "无法识别内核版本";
        }
        int major = Integer.parseInt(version.group(1));
        int minor = Integer.parseInt(version.group(2));
        if (major < 5 || (major == 5 && minor < 4)) {
            return "内核版本低于 5.4，不支持 eBPF 采集";
        }
        if (sdk < 30) {
            return "Android 11 以下不支持 eBPF 采集";
        }
        return null;
    }
}
