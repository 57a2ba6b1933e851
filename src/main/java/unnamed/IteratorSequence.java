package unnamed;

import java.util.Iterator;

/** An iterable over an iterator that already exists (kind 3: JSON object keys). */
public final class IteratorSequence implements Iterable {
    public final int kind;
    public final Iterator source;

    public IteratorSequence(int kind, Iterator source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        return source;
    }
}
