/*
 * Runnable whose behaviour depends on which constructor built it. Kind 1 reads the activity's
 * permission state and posts a ResultTask with it to the UI thread. Kind 0 reports that the output
 * directory is unavailable. The order of the two arguments picks the constructor, so swapping them
 * changes the behaviour.
 */
package unnamed;

import com.brinoto.harukiproxy.MainActivity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OutputDirTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final ResultCallback callback;

    public OutputDirTask(ResultCallback callback, MainActivity activity) {
        this.kind = 0;
        this.callback = callback;
        this.activity = activity;
    }

    public OutputDirTask(MainActivity activity, ResultCallback callback) {
        this.kind = 1;
        this.activity = activity;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            // Replies with selected false, every key of unlockedStates mapped to false, and an
            // error asking the user to choose the directory again. For example, keys a and b give
            // unlocked {a=false, b=false}.
            case 0: {
                Pair selected = new Pair("selected", Boolean.FALSE);
                Map unlockedStates = activity.unlockedStates;
                Map lockedStates = new LinkedHashMap(MapUtils.capacityFor(unlockedStates.size()));
                Iterator iterator = unlockedStates.entrySet().iterator();
                while (iterator.hasNext()) {
                    lockedStates.put(((Map.Entry) iterator.next()).getKey(), Boolean.FALSE);
                }
                callback.success(MapUtils.mapOf(selected, new Pair("unlocked", lockedStates),
                        new Pair("error", "输出目录暂时不可用，请重新选择")));
                return;
            }
            default: {
                try {
                    activity.runOnUiThread(new ResultTask(callback, activity.getPermissionState()));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new OutputDirTask(callback, activity));
                    return;
                }
            }
        }
    }
}
