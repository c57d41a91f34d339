/*
 * Stand-in for log.HikLog, 002's log-message formatter (outside code that no
 * registry serves). It builds slf4j format strings: message() puts a "{}" after each key, and
 * toLog() prefixes the error code when one is given.
 */
package log;

public final class HikLog {

    private HikLog() {
    }

    public static String message(String msg, String... keys) {
        StringBuilder sb = new StringBuilder(msg);
        for (String key : keys) {
            sb.append(' ').append(key).append(":{}");
        }
        return sb.toString();
    }

    public static String toLog(String msg) {
        return msg;
    }

    public static String toLog(String errorCode, String msg) {
        return "[" + errorCode + "] " + msg;
    }
}
