/*
 * Wraps a Throwable as a serializable value, as parseCollection does with a failed Base64 decode;
 * equality and hash both follow the wrapped cause.
 */
package unnamed;

import java.io.Serializable;

public final class Failure implements Serializable {

    public final Throwable cause;

    public Failure(Throwable cause) {
        this.cause = cause;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof Failure && Equality.areEqual(this.cause, ((Failure) o).cause);
    }

    @Override
    public final int hashCode() {
        return this.cause.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(" + this.cause + ")";
    }
}
