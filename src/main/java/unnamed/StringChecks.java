package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class StringChecks {
    public static CharSequence trim(String text) {
        return text.trim();
    }

    /** The lines of the text, split at CR LF, CR or LF; a trailing line break gives an empty last line. */
    public static List lines(String text) {
        List lines = new ArrayList();
        LineIterator iterator = new LineIterator(text);
        while (iterator.hasNext()) {
            lines.add(iterator.next());
        }
        return lines;
    }

    /** The first count characters, or the whole text when it is shorter. */
    public static String take(String text, int count) {
        return text.substring(0, Math.min(count, text.length()));
    }

    public static int indexOf(String text, String target, int from, boolean ignoreCase) {
        if (!ignoreCase) {
            return text.indexOf(target, from);
        }
        for (int index = Math.max(from, 0); index + target.length() <= text.length(); index++) {
            if (text.regionMatches(true, index, target, 0, target.length())) {
                return index;
            }
        }
        return -1;
    }
}
