/*
 * Holds a value that passes checks. filter returns this same instance while the condition holds,
 * and otherwise a RejectedValue carrying the same value, message, logger and kind.
 */
package unnamed;

public final class FilterValue extends CheckedValue {
    public final Object value;
    public final int kind;
    public final ValidationLogger logger;

    public FilterValue(int kind, ValidationLogger logger, Object value) {
        super();
        // A kind of 0 is refused: the constructor throws NullPointerException instead of building
        // the object.
        if (kind != 0) {
            this.value = value;
            this.kind = kind;
            this.logger = logger;
            return;
        }
        throw null;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final CheckedValue filter(String message, UnaryFunction condition) {
        Object current = this.value;
        if (((Boolean) condition.invoke(current)).booleanValue()) {
            return this;
        }
        return new RejectedValue(current, message, this.logger, this.kind);
    }
}
