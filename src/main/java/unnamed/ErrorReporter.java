package unnamed;

public final class ErrorReporter {
    /**
     * Stops the current job with the message. Every caller has no way to go on; the message
     * reaches the UI as the method channel's error reply.
     */
    public static void report(String message) {
        throw new IllegalStateException(message);
    }
}
