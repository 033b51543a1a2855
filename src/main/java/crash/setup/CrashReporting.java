package crash.setup;

import com.facebook.f_2;
import com.facebook.internal.FeatureManager;
import crashreport.JavaCrashHandler;
import app.lifecycle2.AppLifecycle;
import logging.errors.ErrorReportInstaller;
import threadcheck.ThreadCheckInstaller;

/**
 * Checks if the {@link FeatureManager.Feature#CrashReport}, {@link FeatureManager.Feature#ErrorReport} and {@link FeatureManager.Feature#ThreadCheck} is enabled, then sets up how the SDK handles
 * crashes and errors.
 */
public abstract class CrashReporting {

  public static void initialize() {
    // When this is false, no feature callback is registered at all.
    if (!f_2.i()) {
      return;
    }
    // The CrashShield and ThreadCheck setup is nested here, so it runs only when CrashReport is
    // reported enabled, whatever their own flags say.
    FeatureManager.a(
            FeatureManager.Feature.CrashReport,
            new FeatureManager.c_2() {
              @Override
              public void a(boolean enabled) {
                if (enabled) {
                  JavaCrashHandler.install();
                  if (FeatureManager.g(FeatureManager.Feature.CrashShield)) {
                    com.facebook.internal.instrument.a_2.a();
                    AppLifecycle.markShutdown();
                  }
                  if (FeatureManager.g(FeatureManager.Feature.ThreadCheck)) {
                    ThreadCheckInstaller.install();
                  }
                }
              }
            });
    // Registered separately, so error reporting does not depend on CrashReport being enabled.
    FeatureManager.a(
            FeatureManager.Feature.ErrorReport,
            new FeatureManager.c_2() {
              @Override
              public void a(boolean enabled) {
                if (enabled) {
                  ErrorReportInstaller.install();
                }
              }
            });
  }
}
