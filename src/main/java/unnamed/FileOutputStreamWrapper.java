package unnamed;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Passes writes through to the file; close() only flushes, so the file stays open for its owner
 * to sync and close after a writer (such as a zip) has closed its own stream.
 */
public final class FileOutputStreamWrapper extends FilterOutputStream {
    public FileOutputStreamWrapper(FileOutputStream stream) {
        super(stream);
    }

    @Override
    public final void write(byte[] bytes, int offset, int length) throws IOException {
        out.write(bytes, offset, length);
    }

    @Override
    public final void close() throws IOException {
        flush();
    }
}
