/*
 * Sends the current animation state of a series to native code through setCurrentState each time
 * update is called.
 */
package com.rentavan.charts;

/* package */class AnimationManager {

    static {
        // Runs once, when the class is first initialized, so a missing native library makes that
        // first use fail.
        System.loadLibrary("shinobicharts-android");
    }

    private final long nativeHandle;

    /* package */AnimationManager() {
        nativeHandle = 0;
    }

    private native void setCurrentState(
            float multiplier,
            float opacity,
            float proportion,
            boolean disabled,
            boolean enabled,
            boolean wasDisabled,
            double xMin,
            double xMax,
            double duration);

    /* package */void update(Series<?> series) {
        SeriesAnimation animation = series.pM;
        if (animation != null) {
            double xMin = series.bo();
            double xMax = series.bb();
            double duration = animation.getDuration();
            setCurrentState(
                    animation.fE(),
                    animation.fF(),
                    animation.fG(),
                    true, true, true,
                    xMin, xMax, duration);
        } else {
            // Used when the series has no animation, so native code still gets a full state on
            // every update.
            setCurrentState(1, 1, 1, false, true, false, 0, 0, 0);
        }
    }

}
