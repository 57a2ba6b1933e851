/*
 * UTF-8 helpers: an encoded-length calculation, plus packing of incomplete trailing bytes into an
 * int state.
 */
package unnamed;

public abstract class Utf8 {
  /**
   * The processor variant is chosen once, at class initialization, from the platform flags.
   */
  public static final ByteOrderProcessor implementation =
      PlatformFlags.arrayOpsSupported && PlatformFlags.bufferOpsSupported && !RuntimeCheck.isRestricted()
          ? new UnsafeProcessor(1) : new UnsafeProcessor(0);

  /**
   * Packs the 0 to 2 bytes after the lead byte at n-1 into a state, or returns -1 when a byte is
   * out of range.
   */
  public static int decodePartial(byte[] byArray, int n, int n2) {
    byte by = byArray[n - 1];
    int n3 = n2 - n;
    if (n3 != 0) {
      if (n3 != 1) {
        if (n3 != 2) {
          throw new AssertionError();
        }
        return Utf8.threeByteState(by, byArray[n], byArray[n + 1]);
      }
      return Utf8.twoByteState(by, byArray[n]);
    }
    if (by > -12) {
      return -1;
    }
    return by;
  }

  public static int encodedLength(String string) {
    int n = string.length();
    int n2 = 0;
    int n3;
    // Skip the leading ASCII run.
    for (n3 = 0; n3 < n && string.charAt(n3) < '\u0080'; n3++) {}
    int n5 = n;
    while (n3 < n) {
      char c = string.charAt(n3);
      if (c < '\u0800') {
        // This adds 1 for chars 0x80 through 0x7FF and 0 for ASCII; e.g. 'é' gives 2 bytes.
        n5 += (127 - c) >>> 31;
        n3++;
        continue;
      }
      int n8 = string.length();
      for (; n3 < n8; n3++) {
        char c2 = string.charAt(n3);
        if (c2 < '\u0800') {
          n2 += (127 - c2) >>> 31;
        } else {
          // Chars from 0x800 take three bytes, and a valid surrogate pair adds 2 + 2 on top of its
          // two base bytes, making 4.
          n2 += 2;
          if ('\ud800' <= c2 && c2 <= '\udfff') {
            // A lone surrogate decodes to a code point below 65536 and is rejected.
            if (Character.codePointAt(string, n3) < 65536) {
              throw new IllegalSurrogateException(n3, n8);
            }
            n3++;
          }
        }
      }
      n5 += n2;
      break;
    }
    // A total below the char count can only mean int wraparound.
    if (n5 < n) {
      throw new IllegalArgumentException("UTF-8 length does not fit in int: " + (n5 + 4294967296L));
    }
    return n5;
  }

  public static int twoByteState(int n, int n2) {
    if (n <= -12 && n2 <= -65) {
      // Shift binds tighter than xor, so this is n ^ (n2 << 8).
      return n ^ n2 << 8;
    }
    return -1;
  }

  public static int threeByteState(int n, int n2, int n3) {
    if (n <= -12 && n2 <= -65 && n3 <= -65) {
      return n ^ n2 << 8 ^ n3 << 16;
    }
    return -1;
  }
}
