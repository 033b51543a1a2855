/*
 * Leveled logging sink that also records exceptions and reports whether logging is enabled.
 */
package callbacks;

public interface Logger2 {
    void info(String message);

    void error(String message, Throwable throwable);

    void debug(String message);

    void warn(String message);

    boolean isLoggingEnabled();

    void trace(String message);

    void logException(Throwable throwable);
}
