package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ProxyInfo;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Points the device's global HTTP proxy at the capture engine and puts the user's settings back.
 * The settings found before enable are kept in a restore script in the app's files ("settings"
 * commands that a root shell could also run), so that they survive a process death.
 */
public final class SystemProxyManager {
    public static final Object LOCK = new Object();
    public static final List KEYS = ListUtils.listOf(Settings.Global.HTTP_PROXY, "global_http_proxy_host", "global_http_proxy_port", "global_http_proxy_exclusion_list");
    public final Context context;
    public final ContentResolver resolver;

    public SystemProxyManager(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    public static File restoreScript(Context context) {
        return FileUtils.resolve(context.getFilesDir(), "system-proxy-restore.sh");
    }

    /** True while a session's saved proxy settings wait to be put back. */
    public static boolean isProxyRestoreScriptPresent(Context context) {
        return restoreScript(context).isFile();
    }

    /** Saves the current settings (unless a restore is still pending), then sets 127.0.0.1:port. */
    public final void enable(int port) throws IOException {
        synchronized (LOCK) {
            if (load() == null) {
                StringBuilder script = new StringBuilder();
                for (Object key : KEYS) {
                    String value = Settings.Global.getString(resolver, (String) key);
                    script.append(value == null ? "settings delete global " + key + "\n"
                            : "settings put global " + key + " '" + value.replace("'", "") + "'\n");
                }
                FileUtils.writeText(restoreScript(context), script.toString());
            }
            setProxy(ProxyInfo.buildDirectProxy("127.0.0.1", port));
        }
    }

    /**
     * Puts the saved settings back and deletes the script; does nothing when none are saved. An
     * unset http_proxy is put back as ":0", since the system applies only a non-empty value.
     */
    public final void restoreSettings() throws IOException {
        synchronized (LOCK) {
            Map values = load();
            if (values == null) {
                return;
            }
            for (Object key : values.keySet()) {
                String value = (String) values.get(key);
                Settings.Global.putString(resolver, (String) key, value == null && key.equals(Settings.Global.HTTP_PROXY) ? ":0" : value);
            }
            restoreScript(context).delete();
        }
    }

    /** The settings that the restore script holds (null values are to be deleted), or null without a script. */
    public final Map load() throws IOException {
        synchronized (LOCK) {
            File script = restoreScript(context);
            if (!script.isFile()) {
                return null;
            }
            Map values = new LinkedHashMap();
            for (Object line : StringChecks.lines(FileUtils.readText(script))) {
                String[] words = ((String) line).split(" ", 5);
                if (words.length >= 4 && KEYS.contains(words[3])) {
                    values.put(words[3], words[1].equals("put") && words.length == 5 ? words[4].substring(1, words[4].length() - 1) : null);
                }
            }
            return values;
        }
    }

    /** The global proxy, or null when none is set. */
    public final ProxyInfo getProxy() {
        String host = Settings.Global.getString(resolver, "global_http_proxy_host");
        if (host == null || host.isEmpty()) {
            return null;
        }
        String port = Settings.Global.getString(resolver, "global_http_proxy_port");
        return ProxyInfo.buildDirectProxy(host, port == null ? 0 : Integer.parseInt(port));
    }

    /** Sets the global proxy; a proxy with an empty host clears it, written as ":0" (no proxy). */
    public final void setProxy(ProxyInfo proxy) {
        boolean clear = proxy.getHost() == null || proxy.getHost().isEmpty();
        Settings.Global.putString(resolver, Settings.Global.HTTP_PROXY, clear ? ":0" : proxy.getHost() + ":" + proxy.getPort());
        Settings.Global.putString(resolver, "global_http_proxy_host", clear ? null : proxy.getHost());
        Settings.Global.putString(resolver, "global_http_proxy_port", clear ? null : String.valueOf(proxy.getPort()));
        Settings.Global.putString(resolver, "global_http_proxy_exclusion_list", null);
    }
}
