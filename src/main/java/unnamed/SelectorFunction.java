package unnamed;

/** The element test of a FilteredSequence (kind 5: the element is not null). */
public final class SelectorFunction {
    public final int kind;

    public SelectorFunction(int kind) {
        this.kind = kind;
    }

    public final boolean invoke(Object element) {
        return element != null;
    }
}
