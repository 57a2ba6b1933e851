/*
 * Launches the capture service from an activity and converts parsed JSON values into plain Java
 * maps and lists. The constructor opens a private preferences store, creates a single-thread
 * executor and queues a background task on it. startCapture claims the shared service phase under
 * a lock before it launches anything, and reports the outcome through the given callback.
 * checkStart is a guard that logs a blocked start and then reports the message.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.brinoto.harukiproxy.TunnelVpnService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CaptureController {
    public final Activity activity;
    public final Set allowedPackages;
    public ResultCallback callback;
    public final ExecutorService executor;
    public Pair pendingResult;
    public final SharedPreferences prefs;
    public boolean running;

    public CaptureController(Activity activity) {
        this.activity = activity;
        this.executor = Executors.newSingleThreadExecutor();
        this.prefs = activity.getSharedPreferences("haruki-capture", Context.MODE_PRIVATE);
        this.executor.execute(new BackgroundTask(3, this));
        this.allowedPackages = SetUtils.setOf("com.hermes.mk", "com.hermes.mk.bilibili", "com.sega.pjsekai", "com.hermes.mk.asia", "com.sega.ColorfulStage.en", "com.pjsekai.kr");
    }

    /**
     * Converts a parsed JSON value recursively. JSONObject.NULL becomes null, objects become
     * LinkedHashMaps in the order keys() yields them, and arrays become ArrayLists in index order.
     * Anything else is returned unchanged. For example, {"a":[1,null]} gives a map whose key a
     * holds the list [1, null].
     */
    public static Object toJavaValue(Object value) {
        try {
            if (Equality.areEqual(value, JSONObject.NULL)) {
                return null;
            }
            if (value instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) value;
                Sequence keys = SequencesKt.asSequence(jsonObject.keys());
                Map linkedHashMap = new LinkedHashMap();
                Iterator it = keys.iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    linkedHashMap.put(key, toJavaValue(jsonObject.get(key)));
                }
                return linkedHashMap;
            } else if (!(value instanceof JSONArray)) {
                return value;
            } else {
                JSONArray jsonArray = (JSONArray) value;
                int length = jsonArray.length();
                IntRange range = RangesKt.until(0, length);
                ArrayList arrayList = new ArrayList(IterableCollector.sizeOf(range));
                IntIterator it2 = range.iterator();
                while (it2.hasNext()) {
                    int index = it2.nextInt();
                    arrayList.add(toJavaValue(jsonArray.get(index)));
                }
                return arrayList;
            }
        } catch (Throwable thrown) {
            // Any exception from get, including the checked JSONException, is rethrown as it is
            // rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only one capture can start at a time. The phase is checked and set to starting inside the
     * same lock on statusLog, so two concurrent callers cannot both get past this block.
     */
    public final void startCapture(Intent intent, ResultCallback result) {
        boolean busy;
        synchronized (TunnelVpnService.statusLog) {
            busy = ListUtils.listOf("starting", "running", "stopping").contains(TunnelVpnService.phase);
            if (!busy) {
                TunnelVpnService.phase = "starting";
            }
        }
        // When busy, the phase is left as it was and only the busy error is reported.
        if (busy) {
            result.error("busy", "请等待上次抓包停止", null);
            return;
        }
        try {
            // On API 26 and later the service is started as a foreground service through the
            // helper. Older releases use a plain startService.
            if (Build.VERSION.SDK_INT >= 26) {
                Api26Helper.startForegroundService(this.activity, intent);
            } else {
                this.activity.startService(intent);
            }
            // Success is reported as soon as the start call returns without throwing.
            result.success(null);
        } catch (Exception e) {
            DiagnosticLogger.instance.logFailure(this.activity, "service_launch", e);
            TunnelVpnService.phase = "failed";
            StatusLog.update("cannot_start", "无法启动捕获服务，请重试");
            result.error("start", "无法启动抓包服务", null);
        }
    }

    /**
     * Does nothing when allowed is true. Otherwise it logs a start_blocked event with the reason,
     * then fails with message (ErrorReporter.report).
     */
    public final void checkStart(boolean allowed, String reason, String message) throws JSONException {
        if (!allowed) {
            DiagnosticLogger.instance.appendEvent(this.activity, "start_blocked", new JSONObject().put("reason", reason));
            ErrorReporter.report(message);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
