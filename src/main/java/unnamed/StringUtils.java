/*
 * replaceAll replaces every non-overlapping occurrence of a target from left to right, and
 * hasPrefix is startsWith with null rejected first.
 */
package unnamed;

public abstract class StringUtils {
  /** The text without leading and trailing whitespace. */
  public static CharSequence normalize(String text) {
    return text.trim();
  }

  public static boolean isBlank(CharSequence text) {
    return text.toString().trim().isEmpty();
  }

  public static String replaceAll(String string, String oldValue, String newValue) {
    int index = StringChecks.indexOf(string, oldValue, 0, false);
    if (index < 0) {
      return string;
    }
    int oldLength = oldValue.length();
    // With an empty target, the next search still starts at least one past the last match.
    int step = 1;
    if (oldLength >= 1) {
      step = oldLength;
    }
    // This is only an initial capacity and the builder grows for further matches; e.g. replacing
    // "a" with "xy" in "aa" gives "xyxy".
    int capacity = string.length() - oldLength + newValue.length();
    // After a match the target fits inside the input, so a negative value can only come from int
    // overflow.
    if (capacity < 0) {
      throw new OutOfMemoryError();
    }
    StringBuilder stringBuilder = new StringBuilder(capacity);
    int start = 0;
    while (true) {
      stringBuilder = stringBuilder.append(string, start, index).append(newValue);
      start = index + oldLength;
      if (index < string.length()) {
        index = StringChecks.indexOf(string, oldValue, index + step, false);
        if (index > 0) {
          continue;
        }
      }
      return stringBuilder.append(string, start, string.length()).toString();
    }
  }

  public static boolean hasPrefix(String string, String prefix) {
    return string.startsWith(prefix);
  }
}
