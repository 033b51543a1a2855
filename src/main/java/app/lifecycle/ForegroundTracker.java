/*
 * Counts activity lifecycle events across the whole app to tell whether any activity is in the
 * foreground. The counters are static and only change while an instance is registered as the
 * application's lifecycle callbacks. The foreground test compares resumes with pauses, and the
 * visibility logged on stop compares starts with stops.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.sybedor.miravik.utils.LvmLogger;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private static int resumedCount;
    private static int pausedCount;
    private static int startedCount;
    private static int stoppedCount;

    /**
     * Counters only ever grow, so the answer depends on their difference. For example, A resumed,
     * A paused, then B resumed gives 2 > 1, which is true.
     */
    public static boolean isInForeground() {
        return ForegroundTracker.resumedCount > ForegroundTracker.pausedCount;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {
        pausedCount++;
        LvmLogger.debugTrace("Lifecycle: application is in foreground: " + (resumedCount > pausedCount));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount++;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stoppedCount++;
        LvmLogger.debugTrace("Lifecycle: application is visible: " + (startedCount > stoppedCount));
    }

}
