/*
 * Forwards to String.format, so formatting follows the default locale.
 */
package unnamed;

public final class Strings {
    private Strings() {}

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }
}
