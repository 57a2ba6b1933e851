package unnamed;

public final class StringUtils {
    /** The text without leading and trailing whitespace. */
    public static CharSequence normalize(String text) {
        return text.trim();
    }

    public static boolean isBlank(CharSequence text) {
        return text.toString().trim().isEmpty();
    }
}
