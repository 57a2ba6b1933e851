package unnamed;

import java.util.Comparator;
import java.util.Map;

/** Kind 1: orders app entries (maps) by their "name". */
public final class ResolveLabelComparator implements Comparator {
    public final int kind;

    public ResolveLabelComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        return ((String) ((Map) left).get("name")).compareTo((String) ((Map) right).get("name"));
    }
}
