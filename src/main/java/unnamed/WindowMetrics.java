/*
 * Value holder pairing window bounds with window insets, compared and hashed by both fields.
 */
package unnamed;

public final class WindowMetrics {
    public final WindowBounds bounds;
    public final WindowInsetsInfo windowInsets;

    public WindowMetrics(WindowBounds bounds, WindowInsetsInfo windowInsets) {
        this.bounds = bounds;
        this.windowInsets = windowInsets;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Equality requires exactly this class, so a subclass instance never counts as equal, and
        // both fields must be equal.
        Class otherClass = other != null ? other.getClass() : null;
        if (!WindowMetrics.class.equals(otherClass)) {
            return false;
        }
        WindowMetrics metrics = (WindowMetrics) other;
        if (!Equality.areEqual(this.bounds, metrics.bounds) || !Equality.areEqual(this.windowInsets, metrics.windowInsets)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Both fields must be non-null here, because hashCode is called on each directly; equals,
        // by contrast, accepts nulls.
        return this.windowInsets.hashCode() + (this.bounds.hashCode() * 31);
    }

    public final String toString() {
        return "WindowMetrics( bounds=" + this.bounds + ", windowInsetsCompat=" + this.windowInsets + ")";
    }
}
