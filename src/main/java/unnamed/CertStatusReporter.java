/*
 * Gathers certificate status values into a map and hands it to callback.success when run. The
 * constructor only stores the fingerprint, flags, store name and activity. run adds the
 * direct-install file check and the SDK level itself, so those two values reflect the moment it
 * runs, not construction.
 */
package unnamed;

import android.os.Build;

import com.brinoto.harukiproxy.MainActivity;

import java.util.Map;

public final class CertStatusReporter implements Runnable {
    public final ResultCallback callback;
    public final String fingerprint;
    public final boolean templateSupported;
    public final boolean experimental;
    public final String store;
    public final boolean systemCertMatches;
    public final MainActivity activity;

    public CertStatusReporter(ResultCallback callback, String fingerprint, boolean templateSupported, boolean experimental, String store, boolean systemCertMatches, MainActivity activity) {
        this.callback = callback;
        this.fingerprint = fingerprint;
        this.templateSupported = templateSupported;
        this.experimental = experimental;
        this.store = store;
        this.systemCertMatches = systemCertMatches;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // direct_installed is true only when direct-certificate/installed.pem under the activity's
        // files directory is a regular file. The message tests templateSupported first, so an
        // unsupported template selects the first text even when systemCertMatches is true.
        Map map = MapUtils.mapOf(new Pair("fingerprint", this.fingerprint), new Pair("template_supported", this.templateSupported), new Pair("experimental", this.experimental), new Pair("store", this.store), new Pair("system_certificate_matches", this.systemCertMatches), new Pair("direct_installed", FileUtils.resolve(this.activity.getFilesDir(), "direct-certificate/installed.pem").isFile()), new Pair("api", Build.VERSION.SDK_INT), new Pair("message", !this.templateSupported ? "未识别到适用的证书库，暂不能导出模块" : this.systemCertMatches ? "本应用可见的系统证书与当前 CA 匹配；游戏信任仍需实际抓包验证" : "尚未检测到当前 CA，请安装模块并重启后检查"));
        this.callback.success(map);
    }
}
