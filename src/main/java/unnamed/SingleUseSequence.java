package unnamed;

import java.util.Iterator;

/** Hands out its source's iterator once; a second request fails. */
public final class SingleUseSequence implements Iterable {
    public Iterable source;

    public SingleUseSequence(Iterable source) {
        this.source = source;
    }

    @Override
    public final synchronized Iterator iterator() {
        Iterable current = source;
        if (current == null) {
            throw new IllegalStateException("This sequence can be consumed only once.");
        }
        source = null;
        return current.iterator();
    }
}
