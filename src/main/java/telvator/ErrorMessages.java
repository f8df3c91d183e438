/*
 * Appends an exception's message to the builder and returns the builder's whole text.
 */
package telvator;

public final class ErrorMessages {
    public static String appendExceptionMessage(Exception e, StringBuilder builder) {
        builder.append(e.getMessage());
        return builder.toString();
    }
}
