package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class Joiner {
    /** The command prefix (such as "su", "-c") followed by the script as its last argument. */
    public static List buildCommand(List prefix, String script) {
        List command = new ArrayList(prefix);
        command.add(script);
        return command;
    }

    /** A sorted copy; the input is left as it is. */
    public static List sortedWith(Iterable items, Comparator comparator) {
        List sorted = new ArrayList();
        for (Object item : items) {
            sorted.add(item);
        }
        sorted.sort(comparator);
        return sorted;
    }
}
