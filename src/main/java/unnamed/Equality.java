package unnamed;

/** Null-safe equality: two nulls are equal, and otherwise the first value's equals decides. */
public final class Equality {
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
