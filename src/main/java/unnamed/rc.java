package unnamed;

import java.io.ByteArrayOutputStream;

/** A byte buffer whose backing array can be read without a copy. */
public final class rc extends ByteArrayOutputStream {
    public rc(int size) {
        super(size);
    }

    /** The backing array; only its first size() bytes are written. */
    public final byte[] b() {
        return buf;
    }
}
