package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListUtils {
    /** A fixed-size list view of the given items, in their order. */
    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return Arrays.asList(items);
    }
}
