package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** Writes a file's whole content for StorageUtils.writeAtomically. */
public interface ContentWriter {
    void write(OutputStream output) throws IOException;
}
