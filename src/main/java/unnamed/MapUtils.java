package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    /** A map of the pairs' first values to their second values, in the pairs' order. */
    public static Map mapOf(Pair... pairs) {
        Map map = new LinkedHashMap(capacityFor(pairs.length));
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }

    /** The initial hash map capacity that holds size entries without a resize. */
    public static int capacityFor(int size) {
        if (size < 3) {
            return size + 1;
        }
        return size < (1 << 30) ? (int) (size / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }
}
