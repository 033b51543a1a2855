package app.config;

/**
 * Shared timing values for the app's dialogs.
 */
public final class TimingConfig {
    /** Fade-in length of dialog windows, in milliseconds (Android's default animation length). */
    public static final long defaultDelayMs = 300;

    private TimingConfig() {
    }
}
