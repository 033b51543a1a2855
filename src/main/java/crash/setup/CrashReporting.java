/*
 * Sets up the Facebook SDK's crash and error handlers, but only when automatic app-event logging
 * is on. It makes two separate FeatureManager checks. When CrashReport is enabled, its callback
 * turns on the crash handler and then checks CrashShield and ThreadCheck on the spot. When
 * ErrorReport is enabled, its callback turns on the error report handler.
 */
package crash.setup;

import com.facebook.FacebookSdk;
import com.facebook.internal.FeatureManager;
import com.facebook.internal.instrument.ExceptionAnalyzer;
import com.facebook.internal.instrument.crashreport.CrashHandler;
import com.facebook.internal.instrument.errorreport.ErrorReportHandler;
import com.facebook.internal.instrument.threadcheck.ThreadCheckHandler;
import app.lifecycle.AppLifecycle;

/**
 * Checks if the {@link FeatureManager.Feature#CrashReport}, {@link FeatureManager.Feature#ErrorReport} and {@link FeatureManager.Feature#ThreadCheck} is enabled, then sets up how the SDK handles
 * crashes and errors.
 */
public abstract class CrashReporting {

  public static void initialize() {
    // Returning here skips both feature checks, so none of the handlers below are enabled while
    // auto-logging is off.
    if (!FacebookSdk.getAutoLogAppEventsEnabled()) {
      return;
    }
    FeatureManager.checkFeature(
            FeatureManager.Feature.CrashReport,
            new FeatureManager.Callback() {
              @Override
              public void onCompleted(boolean enabled) {
                if (enabled) {
                  CrashHandler.enable();
                  // CrashShield and ThreadCheck are only checked inside the enabled CrashReport
                  // branch. If CrashReport is off, neither is enabled, whatever their own flags
                  // say.
                  if (FeatureManager.isEnabled(FeatureManager.Feature.CrashShield)) {
                    ExceptionAnalyzer.enable();
                    // This runs only together with ExceptionAnalyzer.enable(), so it follows the
                    // CrashShield flag.
                    AppLifecycle.markShutdown();
                  }
                  if (FeatureManager.isEnabled(FeatureManager.Feature.ThreadCheck)) {
                    ThreadCheckHandler.enable();
                  }
                }
              }
            });
    // ErrorReport is checked no matter how the CrashReport check turned out.
    FeatureManager.checkFeature(
            FeatureManager.Feature.ErrorReport,
            new FeatureManager.Callback() {
              @Override
              public void onCompleted(boolean enabled) {
                if (enabled) {
                  ErrorReportHandler.enable();
                }
              }
            });
  }
}
