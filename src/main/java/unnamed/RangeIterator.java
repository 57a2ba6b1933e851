package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks a MatchRange; callers may also step it through its public fields. */
public final class RangeIterator implements Iterator, ReadOnlyMarker {
    public final int step;
    public final int finalElement;
    public boolean hasMore;
    public int nextValue;

    public RangeIterator(int first, int last, int step) {
        this.step = step;
        this.finalElement = last;
        this.hasMore = step > 0 ? first <= last : first >= last;
        this.nextValue = hasMore ? first : last;
    }

    @Override
    public final boolean hasNext() {
        return hasMore;
    }

    @Override
    public final Object next() {
        if (!hasMore) {
            throw new NoSuchElementException();
        }
        int value = nextValue;
        if (value == finalElement) {
            hasMore = false;
        } else {
            nextValue += step;
        }
        return value;
    }
}
