/*
 * Keeps an append-only diagnostic log of JSON records for the app process and packs it into a zip
 * export. Each event or capture record is redacted, stamped by addEnvelope with process, launch
 * and capture counters, and handed to one lazily built LogFileWriter under the files directory.
 * Write errors are swallowed and only counted in writeFailures. The first record of a process
 * triggers logProcessStart, which bumps the persisted launch count and notes whether the previous
 * capture was left open. exportLogs writes environment.json, a root-collected module snapshot or a
 * fallback, and the .jsonl log files to the given stream.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.brinoto.harukiproxy.TunnelVpnService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosticLogger {
    public static final DiagnosticLogger instance = new DiagnosticLogger();
    /**
     * A new random UUID per class load, stamped on every enveloped record and on the export
     * manifest.
     */
    public static final String processId = UUID.randomUUID().toString();
    /**
     * Baseline for processElapsedMs in each envelope.
     */
    public static final long processStartElapsed = SystemClock.elapsedRealtime();
    /**
     * Zero means logProcessStart has not run yet in this process, and that zero check is what
     * stops its re-entry.
     */
    public static long launchCount;
    public static long captureCount;
    /**
     * Incremented once per enveloped record, so it orders records within one process.
     */
    public static long logSequence;
    /**
     * Null while no capture is open, in which case the envelope writes JSON null for captureId and
     * captureElapsedMs.
     */
    public static String captureId;
    public static long captureStartElapsed;
    /**
     * Counts appends that threw; it is reported only in the export manifest.
     */
    public static long writeFailures;

    public DiagnosticLogger() {
    }

    public final void logProcessStart(Context context) {
        synchronized (this) {
            try {
                // Guard against re-entry: appendEvent below calls addEnvelope, which calls this
                // method again, and by then launchCount is already nonzero, so the inner call
                // returns at once.
                if (launchCount != 0L)
                    return;

                var preferences = context.getSharedPreferences("haruki-diagnostics", Context.MODE_PRIVATE);
                // Example: a stored launch_count of 4 gives launchCount 5, which is written back
                // with a synchronous commit before the event is logged.
                launchCount = preferences.getLong("launch_count", 0L) + 1L;
                captureCount = preferences.getLong("capture_count", 0L);
                preferences.edit().putLong("launch_count", launchCount).commit();
                // A capture_active flag still true at startup means the previous process never
                // reached closeCapture.
                var detail = new JSONObject().put("previousSessionUnfinished", preferences.getBoolean("capture_active", false));

                appendEvent(context, "process_start", detail);
            } catch (JSONException error) {
                // JSONException is rethrown unchecked through rethrow instead of being declared.
                throw rethrow(error);
            }
        }
    }

    public static void logEvent(DiagnosticLogger logger, Context context, String kind) {
        logger.appendEvent(context, kind, new JSONObject());
    }

    /**
     * Wraps the detail as timestamp, kind and redacted detail, adds the envelope and appends one
     * JSON line. Any throwable from the writer, the redaction or the JSON calls becomes a Failure
     * and only bumps writeFailures, so callers never see logging errors.
     */
    public final void appendEvent(Context context, String kind, JSONObject detail) {
        Object failure;
        synchronized (this) {
            try {
                var logWriter = getLogWriter(context);
                var payload = new JSONObject()
                        .put("timestamp", currentIsoTime())
                        .put("kind", kind)
                        .put("detail", DiagnosticUtils.redactSensitive(detail, ""));

                String jsonString = addEnvelope(context, payload).toString();
                logWriter.append(jsonString);

                failure = Unit.INSTANCE;
            } catch (Throwable error) {
                failure = new Failure(error);
            }

            if (Result.exceptionOrNull(failure) != null) {
                writeFailures++;
            }

        }
    }

    public final synchronized void closeCapture(TunnelVpnService service) {
        // Logged before captureId is cleared, so the closing event still carries this capture's id
        // and elapsed time.
        logEvent(this, service, "capture_closed");
        // The commit is synchronous, so the next launch reads previousSessionUnfinished as false.
        service.getSharedPreferences("haruki-diagnostics", Context.MODE_PRIVATE).edit().putBoolean("capture_active", false).commit();
        captureId = null;
    }

    /**
     * Like appendEvent, but the record is written as-is without the timestamp and kind wrapper. A
     * redaction result that is not a JSONObject fails the cast and is counted as a write failure.
     */
    public final synchronized void appendCaptureRecord(TunnelVpnService service, JSONObject record) {
        Object failure;
        try {
            LogFileWriter writer = getLogWriter(service);
            Object redacted = DiagnosticUtils.redactSensitive(record, "");
            String jsonString = addEnvelope(service, (JSONObject) redacted).toString();
            writer.append(jsonString);

            failure = Unit.INSTANCE;
        } catch (Throwable error) {
            failure = new Failure(error);
        }

        if (Result.exceptionOrNull(failure) != null) {
            writeFailures++;
        }
    }

    public final void logFailure(Context context, String stage, Throwable error) {
        try {
            Throwable cause = error.getCause();
            var frames = error.getStackTrace();

            // Only the top six stack frames are recorded
            List sourceList;
            // Example: 10 frames keep only the first 6, while 4 frames are all kept.
            if (6 >= frames.length) {
                sourceList = ArraysKt.asList(frames);
            } else {
                sourceList = Arrays.asList(ArraysKt.copyOfRange(frames, 0, 6));
            }

            List collected = new ArrayList(IterableCollector.sizeOf(sourceList));
            Iterator iterator = sourceList.iterator();

            while (iterator.hasNext()) {
                StackTraceElement element = (StackTraceElement) iterator.next();
                // Each frame becomes "Class.method:line". StackTraceElement reports a negative
                // line when none is known.
                collected.add(element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber());
            }

            // Only the simple class names of the error and its cause are logged, never their
            // messages.
            String causeText = cause != null ? cause.getClass().getSimpleName() : null;

            JSONObject payload = new JSONObject()
                    .put("stage", stage)
                    .put("exception", error.getClass().getSimpleName())
                    .put("cause", (causeText != null ? causeText : JSONObject.NULL))
                    .put("frames", new JSONArray(collected));

            // Goes through appendEvent, so a failed write is only counted, while JSON building
            // errors are rethrown below.
            appendEvent(context, "failure", payload);
        } catch (JSONException jsonError) {
            throw rethrow(jsonError);
        }
    }

    /**
     * Creates the writer for diagnostic-logs on first use. After that, the context argument is
     * ignored.
     */
    public final synchronized LogFileWriter getLogWriter(Context context) {
        if (DiagnosticLogger.logWriter == null) {
            var filesDir = context.getFilesDir();

            var directory = FileUtils.resolve(filesDir, "diagnostic-logs");
            var writer = new LogFileWriter(directory);
            DiagnosticLogger.logWriter = writer;
        }

        return DiagnosticLogger.logWriter;
    }

    public static LogFileWriter logWriter;

    public final JSONObject addEnvelope(Context context, JSONObject record) throws JSONException {
        // Makes sure process_start is written first. On the very first record, process_start
        // receives logSequence 1 and the outer record receives 2.
        logProcessStart(context);
        logSequence++;

        JSONObject ret = record
                .put("recordedAt",       currentIsoTime())
                .put("logSequence",      logSequence)
                .put("processId",        processId)
                .put("launchCount",      launchCount);

                ret = ret.put("processElapsedMs", SystemClock.elapsedRealtime() - processStartElapsed);

        // captureElapsedMs is measured from captureStartElapsed only while a capture id is set.
        return ret.put("captureId", (captureId != null ? captureId : JSONObject.NULL))
                .put("captureCount", captureCount)
                .put("captureElapsedMs", (captureId != null ? SystemClock.elapsedRealtime() - captureStartElapsed : JSONObject.NULL));
    }

    public final void exportLogs(Context context, OutputStream outputStream) throws PackageManager.NameNotFoundException, IOException, JSONException {
        // The export request itself is logged first, so it appears in the exported log files.
        logEvent(this, context, "logs_export_requested");
        // Throws NameNotFoundException out of the export if the package lookup fails.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

        JSONObject manifest = new JSONObject()
                .put("schema", 2)
                .put("exportedAt", currentIsoTime())
                .put("processId", processId)
                .put("launchCount", launchCount)
                .put("captureCount", captureCount)
                .put("writeFailures", writeFailures)
                .put("versionCode", Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode);

        DateFormat installFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        installFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String firstInstallAt = installFormat.format(new Date(packageInfo.firstInstallTime));

        DateFormat updateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        updateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String lastUpdateAt = updateFormat.format(new Date(packageInfo.lastUpdateTime));

        // environment and manifest are the same object, because put returns its receiver.
        JSONObject environment = manifest
                .put("firstInstallAt", firstInstallAt)
                .put("lastUpdateAt", lastUpdateAt)
                .put("timezone", TimeZone.getDefault().getID())
                .put("app", "HarukiProxy")
                .put("version", packageInfo.versionName)
                .put("package", context.getPackageName())
                .put("android", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("abis", new JSONArray(ArraysKt.asList(Build.SUPPORTED_ABIS)))
                .put("phase", TunnelVpnService.phase)
                .put("uploadProtocol", "v3")
                .put("toolboxUploadAuth", "oauth2_pkce")
                .put("retention", "最多 10 个约 4 MiB 日志文件，旧记录自动覆盖");

        JSONObject buildIdentity = (new JSONObject()).put("algorithm", "SHA-256").put("scope", "base APK");
        Object hashResult;
        try {
            // hashResult holds either the String result or a Failure. The checks below add either
            // sha256 or error, never both.
            hashResult = DiagnosticUtils.instance.sha256Cached(new File(context.getApplicationInfo().sourceDir), packageInfo.lastUpdateTime);
        } catch (Throwable err) {
            hashResult = new Failure(err);
        }

        if (!(hashResult instanceof Failure)) {
            buildIdentity.put("sha256", (String) hashResult);
        }

        Throwable hashError = Result.exceptionOrNull(hashResult);
        if (hashError != null) {
            buildIdentity.put("error", hashError.getClass().getSimpleName());
        }

        environment.put("buildIdentity", buildIdentity);

        // Stays null until a root attempt succeeds.
        Map collection = null;

        JSONArray attempts = new JSONArray();

        DateFormat startFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        startFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String startedAt = startFormat.format(new Date(System.currentTimeMillis()));

        var startNanos = System.nanoTime();

        // Try each root shell invocation until one yields the module collection
        for (Object prefix : ListUtils.listOf(ListUtils.listOf("su", "-c"), ListUtils.listOf("su", "0", "/system/bin/sh", "-c"))) {
            try {
                List command = Joiner.buildCommand((List) prefix, ModuleCollector.buildScript());
                // Returns the exit code as first and the command output as second.
                Pair result = DiagnosticUtils.runCommand(3145728, 30L, command);
                int exitCode = ((Number) result.first).intValue();
                String output = (String) result.second;

                // A nonzero exit is recorded as {"exit": code} and the next prefix is tried.
                if (exitCode != 0) {
                    attempts.put(new JSONObject().put("exit", exitCode));
                    continue;
                }

                LinkedHashMap entries = new LinkedHashMap(ModuleCollector.parseCollection(output));
                Object collectionBytes = entries.get("module/collection.json");
                // Tells a missing key apart from a key mapped to null. A missing key throws, is
                // caught below and is recorded as a failed attempt.
                if (collectionBytes == null && !entries.containsKey("module/collection.json")) {
                    String message = "Key " + "module/collection.json" + " is missing in the map.";
                    throw new NoSuchElementException(message);
                }
                String collectionJsonString = new String((byte[]) collectionBytes, Charsets.UTF_8);
                // Rewrites collection.json with start, finish, elapsed time and the attempt
                // history, pretty-printed with indent 2.
                var collectionJson = (new JSONObject(collectionJsonString)).put("startedAt", startedAt);
                var finishFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                finishFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                String finishedAt = finishFormat.format(new Date(System.currentTimeMillis()));
                var elapsedMs = (System.nanoTime() - startNanos) / 1000000L;
                var finalCollectionJsonString = collectionJson
                        .put("finishedAt", finishedAt)
                        .put("elapsedMs", elapsedMs)
                        .put("attempts", attempts)
                        .toString(2);
                byte[] bytes = finalCollectionJsonString.getBytes(Charsets.UTF_8);
                entries.put("module/collection.json", bytes);
                collection = entries;
                break;
            } catch (Exception attemptError) {
                JSONObject error = new JSONObject();
                attempts.put(error.put("exception", attemptError.getClass().getSimpleName()));
            }
        }

       // When no attempt succeeded, a status "unavailable" document with the same attempts and
       // timing replaces the collection. This way the zip always has a module/collection.json.
       if (collection == null) {
           JSONObject fallback = (new JSONObject()).put("status", "unavailable").put("reason", "未获 Root、授权超时或读取工具不可用；应用日志仍已导出").put("attempts", attempts).put("startedAt", startedAt);
           DateFormat finishFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
           finishFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

           String finishedAt = finishFormat.format(new Date(System.currentTimeMillis()));
           var elapsedMs = (System.nanoTime() - startNanos) / 1000000L;
           var fallbackJsonString = fallback.put("finishedAt", finishedAt).put("elapsedMs", elapsedMs).toString(2);
           byte[] bytes = fallbackJsonString.getBytes(Charsets.UTF_8);
           collection = Collections.singletonMap("module/collection.json", bytes);
       }

        LogFileWriter writer = getLogWriter(context);

        var msg = environment.toString(2);

        // The whole zip is written while holding the writer's monitor.
        synchronized (writer) {
            ZipOutputStream zip = new ZipOutputStream(outputStream);
            try {
                // environment.json is always the first zip entry.
                zip.putNextEntry(new ZipEntry("environment.json"));
                byte[] bytes = msg.getBytes(Charsets.UTF_8);
                zip.write(bytes);
                zip.closeEntry();

                for (Object item : collection.entrySet()) {
                    Map.Entry entry = (Map.Entry) item;
                    String entryKey = (String) entry.getKey();
                    byte[] value = (byte[]) entry.getValue();
                    // Module entries must stay under module/ without path traversal
                    if (!StringUtils.hasPrefix(entryKey, "module/") || StringsKt.contains(entryKey, "..", false)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    zip.putNextEntry(new ZipEntry(entryKey));
                    zip.write(value);
                    zip.closeEntry();
                }

                // listFiles returns null when the directory is missing or unreadable, and then no
                // log entries are added.
                File[] files = writer.directory.listFiles();
                if (files != null) {
                    List destination = new ArrayList();
                    for (File file : files) {
                        String name = file.getName();
                        String extension = "";
                        // Example: "a.b.jsonl" yields "jsonl", while a name with no dot yields ""
                        // and is skipped.
                        int lastDelimiterIndex = name.lastIndexOf('.', name.length() - 1);
                        if (lastDelimiterIndex != -1) {
                            extension = name.substring(lastDelimiterIndex + 1);
                        }
                        if (extension.equals("jsonl")) {
                            destination.add(file);
                        }
                    }

                    // Log files are added in lexical order of their names.
                    Iterable sorted = Joiner.sortedWith(destination,
                            (Comparator<File>) (left, right) -> left.getName().compareTo(right.getName()));
                    for (Object item : sorted) {
                        File logFile = (File) item;
                        zip.putNextEntry(new ZipEntry(logFile.getName()));
                        FileInputStream input = new FileInputStream(logFile);
                        try {
                            Closer.copyTo(input, zip);
                        } catch (Throwable copyError) {
                            // The input is closed with copyError attached as suppressed, then the
                            // error is rethrown. The zip is handled the same way at the outer
                            // catch.
                            Closer.closeSuppressed(input, copyError);
                            throw copyError;
                        }
                        input.close();
                        zip.closeEntry();
                    }
                }
            } catch (Throwable zipError) {
                Closer.closeSuppressed(zip, zipError);
                throw zipError;
            }

            // Closing the ZipOutputStream finishes the archive and also closes the caller's
            // stream.
            zip.close();
        }
    }

    /**
     * A fresh formatter is built on each call, so no SimpleDateFormat instance is shared between
     * threads. It gives UTC time with milliseconds and a literal Z.
     */
    public static String currentIsoTime() {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis()));
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Never returns. Callers write "throw rethrow(e)" only so the compiler sees that branch
        // end.
        throw (T) thrown;
    }

}
