/*
 * Builds five-byte ByteString values from an int and holds a shared zero-length value.
 */
package unnamed;

import java.nio.ByteBuffer;

// Five-byte prefixes: a marker byte followed by a big-endian int.
public abstract class ByteStrings {
  public static final ByteString EMPTY = ByteString.copyFrom(new byte[0]);

  public static final ByteString onePrefixed(int n) {
    // For example, onePrefixed(258) gives the bytes 01 00 00 01 02, and zeroPrefixed(258) gives 00
    // 00 00 01 02.
    ByteBuffer byteBuffer = ByteBuffer.allocate(5).put((byte)1).putInt(n);
    return ByteString.copyFrom(byteBuffer.array());
  }

  public static final ByteString zeroPrefixed(int n) {
    ByteBuffer byteBuffer = ByteBuffer.allocate(5).put((byte)0).putInt(n);
    return ByteString.copyFrom(byteBuffer.array());
  }
}
