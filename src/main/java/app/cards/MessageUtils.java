package app.cards;

/**
 * Messages the SDK shows to the host app's developer.
 */
public final class MessageUtils {

    private static final String PREFIX = "ColorTv SDK: ";

    private MessageUtils() {
    }

    public static String formatError(String message) {
        return PREFIX + message;
    }
}
