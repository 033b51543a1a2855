package com.rentavan.charts;

/* package */abstract class Animation {

    // Elapsed time
    private float elapsed = 0.0f;
    // Duration
    private float duration = (1.0f / 60);
    // Whether the animation runs in reverse
    private boolean reversed;

    float getElapsed() {
        return elapsed;
    }

    void advance(float amount) {
        // Not clamped, so elapsed time can go past either end.
        if (reversed) {
            elapsed -= amount;
        } else {
            elapsed += amount;
        }
    }

    void reset(boolean reversed) {
        this.reversed = reversed;

        if (reversed) {
            // Start at the end if we're in reverse.
            elapsed = duration;
        } else {
            // Else we start at the start.
            elapsed = 0f;
        }
    }

    /**
     * Fraction of the duration elapsed, for example 0.5 / 1.0 = 0.5. A zero duration gives NaN or
     * infinity.
     */
    float getProgress() {
        return elapsed / duration;
    }

    public float getDuration() {
        return duration;
    }

    boolean isFinished() {
        if (reversed) {
            return elapsed <= 0;
        } else {
            return elapsed >= duration;
        }
    }

    public void setDuration(float duration) {
        // Does not rescale elapsed time, so the progress fraction jumps.
        this.duration = duration;
    }

}
