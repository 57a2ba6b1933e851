package unnamed;

public final class Result {
    /** The cause of a Failure; null for any other value. */
    public static Throwable exceptionOrNull(Object value) {
        return value instanceof Failure ? ((Failure) value).cause : null;
    }
}
