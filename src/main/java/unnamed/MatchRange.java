package unnamed;

/** The integers from first to last (both included) in steps of step. */
public final class MatchRange implements Iterable {
    public static final MatchRange EMPTY = new MatchRange(1, 0, 1);
    public final int first;
    public final int last;
    public final int step;

    public MatchRange(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public final java.util.Iterator iterator() {
        return new RangeIterator(first, last, step);
    }
}
