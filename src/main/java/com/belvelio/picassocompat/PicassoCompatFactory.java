package com.belvelio.picassocompat;

import android.content.Context;

import java.util.Locale;

/**
 * Factory to create a Picasso client builder for whichever version of Picasso is present.
 */
public abstract class PicassoCompatFactory {
    /**
     * Detected Picasso version, looked up once and cached
     */
    private static LibDetector.ImgLib detectedLib;

    /**
     * Creates a builder for the detected Picasso version.
     *
     * @param context context handed to the Picasso builder
     * @return builder for the detected Picasso version
     */
    public static PicassoCompat.Builder create(Context context) {
        // Detection runs only on the first call. Any result other than the two known versions
        // throws.
        switch (detectLibrary()) {
            case Picasso252:
                return new Picasso252Compat.Picasso252CompatBuilder(context);
            case Picasso271828:
                return new Picasso2718Compat.Picasso2718CompatBuilder(context);
            default:
                throw new RuntimeException("Add Picasso to your project");
        }
    }

    /**
     * Detects the Picasso version on first use and caches it.
     *
     * @return the detected Picasso version
     */
    private static LibDetector.ImgLib detectLibrary() {
        // The result is cached after the first call, so later calls skip detection.
        if (detectedLib == null) {
            detectedLib = LibDetector.detect();
            String.format(Locale.ENGLISH, "Picasso detected: '%s'", detectedLib);
        }

        return detectedLib;
    }

}
