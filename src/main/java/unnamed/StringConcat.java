/*
 * Joins a prefix with a value's string form; a null value gives "null".
 */
package unnamed;

public final class StringConcat {
    public static String concat(String prefix, Object value) {
        return prefix + value;
    }
}
