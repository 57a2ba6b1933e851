package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON redaction, file hashing and the shell helper of the diagnostics. */
public final class DiagnosticUtils {
    public static final DiagnosticUtils instance = new DiagnosticUtils();
    public static final List SENSITIVE_WORDS = ListUtils.listOf("password", "passwd", "secret", "token", "authorization", "cookie", "credential", "apikey", "api_key");
    public String cachedPath;
    public long cachedStamp;
    public String cachedHash;

    /**
     * A copy of the value in which every member whose path names a credential holds "[REDACTED]".
     * path is the dotted path of value ("" at the top).
     */
    public static Object redactSensitive(Object value, String path) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JSONObject copy = new JSONObject();
            Iterator keys = source.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String childPath = path.isEmpty() ? key : path + "." + key;
                copy.put(key, isSensitive(childPath) ? "[REDACTED]" : redactSensitive(source.get(key), childPath));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JSONArray copy = new JSONArray();
            for (int index = 0; index < source.length(); index++) {
                copy.put(redactSensitive(source.get(index), path + "[" + index + "]"));
            }
            return copy;
        }
        return value;
    }

    public static boolean isSensitive(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        for (Object word : SENSITIVE_WORDS) {
            if (lower.contains((String) word)) {
                return true;
            }
        }
        return false;
    }

    /** The hex SHA-256 of the file, computed again only when the file or its stamp changes. */
    public final synchronized String sha256Cached(File file, long stamp) throws IOException {
        if (cachedHash == null || stamp != cachedStamp || !file.getPath().equals(cachedPath)) {
            MessageDigest digest = sha256();
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, read);
                }
            }
            cachedHash = hex(digest.digest());
            cachedPath = file.getPath();
            cachedStamp = stamp;
        }
        return cachedHash;
    }

    public static String sha256Hex(byte[] bytes) {
        return hex(sha256().digest(bytes));
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    private static String hex(byte[] digest) {
        StringBuilder hex = new StringBuilder();
        for (byte value : digest) {
            hex.append(String.format("%02x", value & 0xff));
        }
        return hex.toString();
    }

    /**
     * Runs the command with its error output merged into the output and returns (exit code,
     * output). Only the first maxBytes of output are kept. A command still running after
     * timeoutSeconds is killed and gives exit code 124.
     */
    public static Pair runCommand(int maxBytes, long timeoutSeconds, List command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try (InputStream input = process.getInputStream()) {
                for (int read; (read = input.read(buffer)) != -1; ) {
                    synchronized (output) {
                        output.write(buffer, 0, Math.max(0, Math.min(read, maxBytes - output.size())));
                    }
                }
            } catch (IOException closed) {
                // The process was killed; what was read so far is kept.
            }
        });
        reader.start();
        // Polled with exitValue, which every Android version has (unlike waitFor with a timeout).
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSeconds);
        int exitCode;
        while (true) {
            try {
                exitCode = process.exitValue();
                break;
            } catch (IllegalThreadStateException stillRunning) {
                if (System.currentTimeMillis() > deadline) {
                    process.destroy();
                    exitCode = 124;
                    break;
                }
                Thread.sleep(20);
            }
        }
        reader.join(TimeUnit.SECONDS.toMillis(5));
        synchronized (output) {
            return new Pair(exitCode, output.toString("UTF-8"));
        }
    }
}
