package tasks;

import com.sybedor.miravik.analytics.legacy.EndpointAnalytics;
import com.sybedor.miravik.vehicle.VehicleManager;

/**
 * One-off start-up work that MainActivity runs off the UI thread once remote config has answered:
 * reports the app and device information event for this launch.
 */
public class BackgroundTask extends Thread {

    public BackgroundTask() {
        // The event reads VehicleManager, whose Handler needs the creating thread's looper: make
        // sure it exists on the caller's (UI) thread before run() reads it.
        VehicleManager.getOrCreateInstance();
    }

    @Override
    public void run() {
        new EndpointAnalytics().logAppInfo();
    }
}
