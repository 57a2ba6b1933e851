package unnamed;

/** Marks an iterator or collection whose remove is not supported. */
public interface ReadOnlyMarker {
}
