/*
 * Immutable holder of two values; equality and hashing cover both values, and nulls are allowed.
 */
package unnamed;

import java.io.Serializable;

public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) other;
        if (!Equality.areEqual(this.first, pair.first)) {
            return false;
        }
        return Equality.areEqual(this.second, pair.second);
    }

    public final int hashCode() {
        Object firstValue = this.first;
        // The hash is 31 times the first value's hash plus the second's, with null counting as 0.
        // For example, first null and a second value with hash 5 gives 5.
        int hashCode = (firstValue == null ? 0 : firstValue.hashCode()) * 31;
        Object secondValue = this.second;
        return hashCode + (secondValue != null ? secondValue.hashCode() : 0);
    }

    public final String toString() {
        // Prints as (first, second), for example (selected, false).
        return "(" + this.first + ", " + this.second + ")";
    }
}
