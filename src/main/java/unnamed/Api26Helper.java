/*
 * Starts a service in the foreground with an API 26 call.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public final class Api26Helper {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
