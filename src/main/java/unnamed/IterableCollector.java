package unnamed;

import java.util.Collection;

public final class IterableCollector {
    /** The size of a collection; any other iterable gets the default capacity 10. */
    public static int sizeOf(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
