package tasks;

import com.sybedor.miravik.analytics.legacy.EndpointAnalytics;

/**
 * One-off start-up work that MainActivity runs off the UI thread once remote config has answered:
 * reports the app and device information event for this launch.
 */
public class BackgroundTask extends Thread {

    @Override
    public void run() {
        new EndpointAnalytics().logAppInfo();
    }
}
