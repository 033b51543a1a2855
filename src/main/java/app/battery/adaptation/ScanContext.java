package app.battery.adaptation;

/**
 * Whether ordinary scan traffic may use the sensor. A TP2.0 session turns it off while it holds
 * the channel; BatteryRegistration turns it back on when the run ends.
 */
public final class ScanContext {
    private static volatile boolean enabled = true;

    private ScanContext() {
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }
}
