/*
 * Adapts logging calls to FileLogger under the fixed tag "LVM". Each message is prefixed with the
 * calling method and line, and its line breaks are escaped so the message text stays on one line.
 * It also implements Logger2 by delegating to these static methods.
 */
package com.sybedor.miravik.utils;

import callbacks.Logger2;

public class LvmLogger implements Logger2
{

	private static String getCallerLocation()
	{
		// Frame 2 assumes a fixed call depth from the public logging method; going through an
		// extra wrapper reports the wrong frame. The file name is always written as "SourceFile".
		final StackTraceElement ste = new Throwable().getStackTrace()[2];
		// Produces a prefix such as "SourceFile.onResume:42: ".
		return "SourceFile." + ste.getMethodName() + ":" + ste.getLineNumber() + ": ";
	}

	/**
	 * Identical in effect to debugTrace below.
	 */
	public static void debugLog(String message)
	{
		if(message != null) {
            FileLogger.debug("LVM", getCallerLocation() + escapeNewlines(message));
        }
	}

	public static void debugTrace(String message)
	{
		if(message != null) {
            FileLogger.debug("LVM", getCallerLocation() + escapeNewlines(message));
        }
	}

	public static void debugException(String message, Throwable exp)
	{
		// A null message drops the throwable too, so nothing reaches the file or Crashlytics.
		if(message != null) {
			FileLogger.debugWithThrowable("LVM", getCallerLocation() + escapeNewlines(message), exp);
		}
	}

	public static void logError(String message)
	{
		if(message != null) {
            FileLogger.error("LVM", getCallerLocation() + escapeNewlines(message));
        }
	}

	public static void logErrorWithThrowable(String message, Throwable exp)
	{
		if(message != null) {
			FileLogger.errorWithThrowable("LVM", getCallerLocation() + escapeNewlines(message), exp);
		}
	}

	public static void logInfo(String message)
	{
		if(message != null) {
            FileLogger.info("LVM", getCallerLocation() + escapeNewlines(message));
        }
	}

    public static void logWarn(String message) {
        if(message != null) {
            FileLogger.warn("LVM", getCallerLocation() + escapeNewlines(message));
        }
    }

	private static String escapeNewlines(String value)
	{
		if(value != null) {
            // CR and LF become the literal text \r and \n, so a multi-line message is written as
            // one line.
            return value.replace("\r", "\\r").replace("\n", "\\n");
        }
		return "";
	}

	/* Implementation of callbacks/Logger2 */
	@Override
	public void info(String message) { logInfo(message); }

	@Override
	public void error(String message, Throwable ex) { logErrorWithThrowable(message, ex); }

	@Override
	public void debug(String message) { debugTrace(message); }

	@Override
	public void warn(String message) { logError(message); }

	/**
	 * Reports only the country check; it does not look at Crashlytics or at whether FileLogger was
	 * initialized.
	 */
	@Override
	public boolean isLoggingEnabled() { return Utils.isLoggableCountry(); }

	@Override
	public void trace(String message) { logWarn(message); }

	/**
	 * Goes straight to Crashlytics, so the exception is not written to the log file.
	 */
	@Override
	public void logException(Throwable throwable) { CrashlyticsLogger.recordException(throwable); }
}
