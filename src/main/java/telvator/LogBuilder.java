/*
 * Starts a StringBuilder holding the given text, ready for chained appends.
 */
package telvator;

public final class LogBuilder {
    public static StringBuilder newLogBuilder(String msg) {
        StringBuilder format = new StringBuilder();
        format.append(msg);
        return format;
    }
}
