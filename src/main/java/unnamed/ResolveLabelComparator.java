package unnamed;

import java.util.Comparator;
import java.util.Map;

/** Orders app entries (maps) by their "name". */
public final class ResolveLabelComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        return ((String) ((Map) left).get("name")).compareTo((String) ((Map) right).get("name"));
    }
}
