package unnamed;

import java.util.Iterator;

/** The elements of source whose test gives the wanted answer (kind 1: true). */
public final class FilteredSequence implements Iterable {
    public final Iterable source;
    public final SelectorFunction predicate;
    public final int kind;

    public FilteredSequence(Iterable source, SelectorFunction predicate, int kind) {
        this.source = source;
        this.predicate = predicate;
        this.kind = kind;
    }

    @Override
    public final Iterator iterator() {
        return new SequenceIterator(this);
    }
}
