/*
 * Two small helpers: an int appended to text, and a StringBuilder seeded with text.
 */
package app.text;

public class StringUtils {

    public static String concat(String text, int value) {
        return text + value;
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }
}
