package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kotlin.io.FilesKt;

public final class FileUtils {
    /** The relative path under the directory. */
    public static File resolve(File directory, String relative) {
        return new File(directory, relative);
    }

    public static String readText(File file) throws IOException {
        return FilesKt.readText(file, StandardCharsets.UTF_8);
    }

    public static void writeText(File file, String text) throws IOException {
        FilesKt.writeText(file, text, StandardCharsets.UTF_8);
    }

    /** The text after the last dot of the name: "a.b.zip" gives "zip", and a name with no dot gives "". */
    public static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }
}
