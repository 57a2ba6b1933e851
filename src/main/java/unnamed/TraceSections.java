/*
 * Trace-section helpers that keep names within the 127-character limit of Android Trace.
 */
package unnamed;

import android.os.Trace;

public abstract class TraceSections
implements AutoCloseable {
  public static String truncateTraceName(String string) {
    if (string.length() < 124) {
      return string;
    }
    // Names of 124 or more characters become 124 characters plus "...", which is 127.
    return string.substring(0, 124).concat("...");
  }

  public static void beginTrace(String string) {
    String string2 = ReferenceUpdater.normalizeName(truncateTraceName(string));
    Trace.beginSection(string2);
  }
}
