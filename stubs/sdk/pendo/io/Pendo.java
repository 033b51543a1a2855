// Stand-in for the Pendo SDK's sdk.pendo.io.Pendo (in-app analytics and guides; the SDK and its
// servers can't be had here): setup keeps the app key and options and starts nothing, so no analytics
// are collected or sent.
package sdk.pendo.io;

import android.app.Application;

public final class Pendo {
    private static String appKey;
    private static PendoOptions options;

    private Pendo() {
    }

    public static synchronized void setup(Application application, String appKey, PendoOptions options,
                                          PendoPhasesCallbackInterface callback) {
        Pendo.appKey = appKey;
        Pendo.options = options;
    }

    public static class PendoOptions {
        private final boolean jetpackComposeBeta;

        private PendoOptions(Builder builder) {
            jetpackComposeBeta = builder.jetpackComposeBeta;
        }

        public static class Builder {
            private boolean jetpackComposeBeta;

            public Builder setJetpackComposeBeta(boolean enabled) {
                jetpackComposeBeta = enabled;
                return this;
            }

            public PendoOptions build() {
                return new PendoOptions(this);
            }
        }
    }
}
