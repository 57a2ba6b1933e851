package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Appends JSON lines to numbered *.jsonl files in directory. A file that has reached MAX_FILE_BYTES
 * is followed by the next number, and the oldest files are deleted so that at most MAX_FILES stay.
 */
public final class LogFileWriter {
    public static final int MAX_FILES = 10;
    public static final long MAX_FILE_BYTES = 4L * 1024 * 1024;
    public final File directory;

    public LogFileWriter(File directory) {
        this.directory = directory;
    }

    public final synchronized void append(String line) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        File[] files = directory.listFiles((dir, name) -> name.matches("haruki-\\d{6}\\.jsonl"));
        Arrays.sort(files);
        File current = files.length == 0 ? new File(directory, "haruki-000001.jsonl") : files[files.length - 1];
        if (current.length() >= MAX_FILE_BYTES) {
            int number = Integer.parseInt(current.getName().substring(7, 13)) + 1;
            current = new File(directory, String.format(Locale.US, "haruki-%06d.jsonl", number));
            for (int index = 0; index <= files.length - MAX_FILES; index++) {
                files[index].delete();
            }
        }
        try (FileOutputStream output = new FileOutputStream(current, true)) {
            output.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
