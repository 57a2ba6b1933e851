/*
 * Keeps the app's files under its app-specific external files directory: it makes named
 * subdirectories there, writes files by way of a temp file and a rename, makes sure a module file
 * holds given bytes, checks that a data directory can be written, and records that directory.
 * getExternalSubdir is the shared first step, and it refuses a subdirectory whose canonical
 * location leaves the base directory. setupOutputTree runs checkWritableDataDir, then saves the
 * data directory's URI under "output_tree", then calls buildSettingsMap. buildSettingsMap checks
 * the directory again and adds per-feature flags from getFeatureStates.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public abstract class StorageUtils {
    public static final Set protectedDirNames = SetUtils.setOf("harukiproxy-logs", "harukiproxy-modules");

    /**
     * Never overwrites: when the target already exists it fails with a report. The temp file
     * is made in the target's own directory so that renameTo moves it within one directory. The
     * data is flushed and its descriptor synced before close, so the bytes are on disk before the
     * rename makes the file visible.
     */
    public static void writeAtomically(final File file, final ContentWriter contentWriter) throws IOException {
        if (!file.exists()) {
            final File tempFile = File.createTempFile(".pending-", ".tmp", file.getParentFile());
            try {
                final FileOutputStream stream = new FileOutputStream(Objects.requireNonNull(tempFile));
                try {
                    final OutputStream stream2 = new FileOutputStreamWrapper(stream);
                    contentWriter.write(stream2);
                    stream2.flush();
                    stream.getFD().sync();
                } catch (final Throwable t) {
                    Closer.closeSuppressed(stream, t);
                    throw t;
                }
                stream.close();
                // A writer that wrote nothing is treated as a failure, so an empty target is never
                // created.
                if (tempFile.length() <= 0) {
                    throw new IllegalStateException("保存内容为空");
                }
                if (!tempFile.renameTo(file)) {
                    throw new IllegalStateException("无法完成文件保存");
                }
            } finally {
                // After a successful rename the temp path no longer exists, so this removes only a
                // leftover from a failed attempt.
                tempFile.delete();
            }
        } else {
            ErrorReporter.report("目标文件已存在，未覆盖");
        }
    }

    /**
     * Fails with a report in two cases: when storage is unavailable, and when the child's
     * canonical parent is not the canonical base. The second case covers a child that is a symlink
     * to somewhere else and a name such as "../x".
     */
    public static File getExternalSubdir(final Context context, final String dirName) throws IOException {
        final File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            // The base is made canonical first so that the comparison below still holds when the
            // base path itself contains symlinks.
            final File canonicalFile = externalFilesDir.getCanonicalFile();
            final File file = new File(canonicalFile, dirName);
            if (!Equality.areEqual(file.getCanonicalFile().getParentFile(), canonicalFile)) {
                ErrorReporter.report("保存目录不能是外部符号链接");
                return null;
            }
            if (!file.isDirectory() && !file.mkdirs()) {
                ErrorReporter.report("无法创建保存目录");
                return null;
            }
            return file;
        } else {
            ErrorReporter.report("设备存储不可用，请确认虚拟机内部存储已挂载");
            return null;
        }
    }

    /**
     * Returns the existing file when its bytes equal content. Otherwise it writes content to a new
     * file and returns that file.
     */
    public static File ensureModuleFile(final Context context, final String fileName, final byte[] content) throws IOException {
        final File externalSubdir = getExternalSubdir(context, "harukiproxy-modules");
        File file = new File(externalSubdir, fileName);
        if (file.isFile()) {
            final FileInputStream input = new FileInputStream(file);
            byte[] bytes;
            try {
                final long length = file.length();
                // A byte array can't hold more than Integer.MAX_VALUE bytes, so a larger file
                // fails here before anything is allocated.
                if (length > Integer.MAX_VALUE) {
                    throw new OutOfMemoryError("File " + file + " is too big (" + length + " bytes) to fit in memory.");
                }
                final int size = (int)length;
                int remaining = (bytes = new byte[size]).length;
                int read;
                int offset = 0;
                // Reads until the expected length is filled or end of stream is reached, since a
                // single read may return fewer bytes.
                for (; remaining > 0 && (read = input.read(bytes, offset, remaining)) >= 0; remaining -= read, offset += read) {}
                // The file shrank while it was being read, so the array is cut down to the bytes
                // actually read.
                if (remaining > 0) {
                    bytes = Arrays.copyOf(bytes, offset);
                } else {
                    // The file was filled to its recorded length. One more byte is read to find
                    // out whether it grew since the length was taken, and any extra bytes are
                    // appended after the first size bytes.
                    final int extraByte = input.read();
                    if (extraByte != -1) {
                        final ExposingByteArrayOutputStream overflow = new ExposingByteArrayOutputStream(8193);
                        overflow.write(extraByte);
                        Closer.copyTo(input, overflow);
                        final int newSize = overflow.size() + size;
                        // A negative sum means size plus the extra bytes overflowed int.
                        if (newSize < 0) {
                            throw new OutOfMemoryError("File " + file + " is too big to fit in memory.");
                        }
                        final byte[] extra = overflow.buffer();
                        final byte[] copy = Arrays.copyOf(bytes, newSize);
                        System.arraycopy(extra, 0, copy, size, overflow.size());
                        bytes = copy;
                    }
                }
            } catch (final Throwable t) {
                Closer.closeSuppressed(input, t);
                throw t;
            }
            input.close();
            if (Arrays.equals(bytes, content)) {
                return file;
            }
        }
        // Reached when the file differs or the path is not a regular file. A new name is used
        // instead of replacing it: "core.zip" becomes "core-<millis>.zip", while "data.bin"
        // becomes "data.bin-<millis>.zip".
        if (file.exists()) {
            file = new File(externalSubdir, (fileName.endsWith(".zip") ? fileName.substring(0, fileName.length() - 4) : fileName) + "-" + System.currentTimeMillis() + ".zip");
        }
        writeAtomically(file, new PayloadWriter(2, content));
        return file;
    }

    public static Map setupOutputTree(final Context context) throws IOException {
        final Uri dataUri = Uri.fromFile(getExternalSubdir(context, "harukiproxy-data"));
        checkWritableDataDir(context, dataUri);
        // commit() writes synchronously and returns false on failure, so the map is built only
        // once the URI is stored.
        if (context.getSharedPreferences("haruki-storage", Context.MODE_PRIVATE).edit().putString("output_tree", dataUri.toString()).commit()) {
            return buildSettingsMap(context, dataUri);
        }
        ErrorReporter.report("Check failed.");
        return null;
    }

    /**
     * Accepts only a regular zip file directly inside one of protectedDirNames under the external
     * files directory. For example, "<ext>/harukiproxy-logs/a.zip" passes, while
     * "<ext>/harukiproxy-data/a.zip" and "<ext>/harukiproxy-logs/sub/a.zip" fail. The path is made
     * canonical first, so a symlink can't satisfy these checks.
     */
    public static File validateZipFile(final Activity activity, final String path) throws IOException {
        final File externalFilesDir = activity.getExternalFilesDir(null);
        final File canonicalFile = new File(path).getCanonicalFile();
        final File parentFile = canonicalFile.getParentFile();
        if (externalFilesDir != null && Equality.areEqual((parentFile != null) ? parentFile.getParentFile() : null, externalFilesDir.getCanonicalFile()) && protectedDirNames.contains(parentFile.getName()) && canonicalFile.isFile() && FileUtils.extension(canonicalFile).equals("zip")) {
            return canonicalFile;
        }
        ErrorReporter.report("文件不可用");
        return null;
    }

    public static Map buildSettingsMap(final Context context, final Uri uri) throws FileNotFoundException {
        final File dataDir = checkWritableDataDir(context, uri);
        // "base_uri" and "output" both hold the same absolute path of the checked data directory.
        return MapUtils.mapOf(new Pair("selected", Boolean.TRUE), new Pair("mode", "compatible"), new Pair("base_uri", dataDir.getAbsolutePath()), new Pair("output", dataDir.getAbsolutePath()), new Pair("unlocked", getFeatureStates(context)));
    }

    /**
     * Maps every key of DefaultModules.featureFiles to a flag, keeping that map's order. A flag is
     * true only when the mapped file under "harukiproxy-features" is a regular file whose
     * canonical path equals its absolute path, which rules out symlinks. When the directory is
     * missing or is itself reached through a symlink, every flag is false.
     */
    public static LinkedHashMap getFeatureStates(final Context context) {
        try {
            final File externalFilesDir = context.getExternalFilesDir(null);
            File file = null;
            if (externalFilesDir != null) {
                final File canonicalFile = externalFilesDir.getCanonicalFile();
                if (canonicalFile != null) {
                    file = new File(canonicalFile, "harukiproxy-features");
                }
            }
            if (file != null && file.isDirectory() && Equality.areEqual(file.getCanonicalPath(), file.getAbsolutePath())) {
                final Map featureFiles = DefaultModules.featureFiles;
                final LinkedHashMap<Object, Boolean> linkedHashMap = new LinkedHashMap<Object, Boolean>(MapUtils.capacityFor(featureFiles.size()));
                for (final Map.Entry entry : (Set<Map.Entry>) featureFiles.entrySet()) {
                    final Object key = entry.getKey();
                    final File marker = new File(file, (String)entry.getValue());
                    linkedHashMap.put(key, marker.isFile() && Equality.areEqual(marker.getCanonicalPath(), marker.getAbsolutePath()));
                }
                return linkedHashMap;
            }
            final Map featureFiles = DefaultModules.featureFiles;
            final Iterator<Map.Entry<?, ?>> iterator2 = featureFiles.entrySet().iterator();
            final LinkedHashMap<Object, Boolean> linkedHashMap2 = new LinkedHashMap<Object, Boolean>(MapUtils.capacityFor(featureFiles.size()));
            while (iterator2.hasNext()) {
                linkedHashMap2.put(iterator2.next().getKey(), false);
            }
            return linkedHashMap2;
        } catch (final IOException e) {
            // Rethrows the IOException unchecked, because the method declares no checked
            // exceptions.
            throw sneakyThrow(e);
        }
    }

    /**
     * Only the file URI of the "harukiproxy-data" subdirectory is accepted. Any other URI fails with a
     * report. Writing and then deleting one byte in a temp file shows that the
     * directory can be written, and an IOException is rethrown unchecked.
     */
    public static File checkWritableDataDir(final Context context, final Uri uri) throws FileNotFoundException {
        try {
            final File externalSubdir = getExternalSubdir(context, "harukiproxy-data");
            if (uri.equals(Uri.fromFile(externalSubdir))) {
                final File tempFile = File.createTempFile(".write-test-", ".tmp", externalSubdir);
                try {
                    final FileOutputStream stream = new FileOutputStream(Objects.requireNonNull(tempFile));
                    try {
                        stream.write(0);
                    } catch (final Throwable t) {
                        Closer.closeSuppressed(stream, t);
                        throw t;
                    }
                    stream.close();
                } finally {
                    tempFile.delete();
                }
                return externalSubdir;
            }
            ErrorReporter.report("兼容保存目录无效，请重新选择");
            return null;
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The RuntimeException return type lets callers write "throw sneakyThrow(e)", so the
        // compiler sees that path end. The method itself never returns normally.
        throw (T) thrown;
    }
}
