package logging;

import callbacks.Logger2;

/**
 * The scan engine's log: VehicleScanner hands in the app's Logger2 when it is built, and the
 * engine's classes write through it. Messages sent before that are dropped.
 */
public final class AppLog {
    private static final AppLog INSTANCE = new AppLog();
    private static Logger2 logger;

    private AppLog() {
    }

    public static AppLog getInstance() {
        return INSTANCE;
    }

    public static Logger2 getLogger() {
        return logger;
    }

    public static void setLogger(Logger2 scanLogger) {
        logger = scanLogger;
    }

    public void info(String message) {
        if (logger != null) {
            logger.info(message);
        }
    }

    public void error(String message) {
        if (logger != null) {
            logger.error(message, null);
        }
    }

    public void log(String message) {
        if (logger != null) {
            logger.info(message);
        }
    }
}
