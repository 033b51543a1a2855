/*
 * Static gate in front of Firebase Crashlytics: each call is forwarded only when the country check
 * in Utils passes and a Crashlytics instance exists.
 */
package com.sybedor.miravik.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class CrashlyticsLogger
{

	public static boolean isLoggingEnabled() {
		return Utils.isLoggableCountry() && isCrashlyticsReady();
	}

	public static boolean isCrashlyticsReady() {
		return FirebaseCrashlytics.getInstance() != null;
	}

	public static void logMessage(String message) {
		if (isLoggingEnabled()) {
			FirebaseCrashlytics.getInstance().log(message);
		}
	}

	public static void recordException(Throwable throwable) {
		if (isLoggingEnabled()) {
			FirebaseCrashlytics.getInstance().recordException(throwable);
		}
	}

	public static void logInfo(String tag, String message) {
		if (isLoggingEnabled()) {
			// Stored as a custom key, not a log line, so a later value under the same tag replaces
			// the earlier one.
			FirebaseCrashlytics.getInstance().setCustomKey(tag, message);
		}
	}

}
