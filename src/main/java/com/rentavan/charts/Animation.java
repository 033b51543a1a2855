package com.rentavan.charts;

/* package */abstract class Animation {

    // Elapsed time
    private float a = 0.0f;
    // Duration
    private float b = (1.0f / 60);
    // Whether the animation runs in reverse
    private boolean c;

    float getElapsed() {
        return a;
    }

    void advance(float amount) {
        // Not clamped, so elapsed time can go past either end.
        if (c) {
            a -= amount;
        } else {
            a += amount;
        }
    }

    void a(boolean reversed) {
        this.c = reversed;

        if (reversed) {
            // Start at the end if we're in reverse.
            a = b;
        } else {
            // Else we start at the start.
            a = 0f;
        }
    }

    /**
     * Fraction of the duration elapsed, for example 0.5 / 1.0 = 0.5. A zero duration gives NaN or
     * infinity.
     */
    float getProgress() {
        return a / b;
    }

    public float getDuration() {
        return b;
    }

    boolean isFinished() {
        if (c) {
            return a <= 0;
        } else {
            return a >= b;
        }
    }

    public void setDuration(float duration) {
        // Does not rescale elapsed time, so the progress fraction jumps.
        this.b = duration;
    }

}
