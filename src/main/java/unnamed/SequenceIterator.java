package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks a FilteredSequence, looking one element ahead. */
public final class SequenceIterator implements Iterator, ReadOnlyMarker {
    public final FilteredSequence sequence;
    public final Iterator source;
    public boolean ready;
    public Object nextItem;

    public SequenceIterator(FilteredSequence sequence) {
        this.sequence = sequence;
        this.source = sequence.source.iterator();
    }

    @Override
    public final boolean hasNext() {
        while (!ready && source.hasNext()) {
            Object item = source.next();
            if (sequence.predicate.invoke(item) == (sequence.kind == 1)) {
                nextItem = item;
                ready = true;
            }
        }
        return ready;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ready = false;
        return nextItem;
    }
}
