package unnamed;

import java.util.Arrays;
import java.util.Iterator;

/** An iterable over an array's elements, nulls included (kind 0). */
public final class ArrayView implements Iterable {
    public final int kind;
    public final Object[] items;

    public ArrayView(int kind, Object[] items) {
        this.kind = kind;
        this.items = items;
    }

    @Override
    public final Iterator iterator() {
        return Arrays.asList(items).iterator();
    }
}
