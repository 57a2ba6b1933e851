package unnamed;

import android.content.Context;

public final class SystemProxyCertInstaller {
    /** True while a session's saved proxy settings wait to be put back. */
    public static boolean isProxyRestoreScriptPresent(Context context) {
        return SystemProxyManager.restoreScript(context).isFile();
    }
}
