package unnamed;

import java.io.ByteArrayOutputStream;

/** A byte buffer whose backing array can be read without a copy. */
public final class ExposingByteArrayOutputStream extends ByteArrayOutputStream {
    public ExposingByteArrayOutputStream(int size) {
        super(size);
    }

    /** The backing array; only its first size() bytes are written. */
    public final byte[] buffer() {
        return buf;
    }
}
