package app.logging.debug.util;

/**
 * Starts the StringBuilders that debug messages are built in.
 */
public class DebugLog {

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder startMessage(String start) {
        return newBuilder(start);
    }
}
