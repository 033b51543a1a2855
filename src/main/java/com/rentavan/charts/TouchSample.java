/*
 * Captures a touch position together with the uptime clock reading at construction. equals and
 * hashCode both use the time and the position, so two samples match only if they were taken in the
 * same millisecond at the same point.
 */
package com.rentavan.charts;

import android.graphics.PointF;
import android.os.SystemClock;

class TouchSample {
    final PointF position;
    /**
     * The time is read when the object is built, not taken from the event.
     */
    final long time = SystemClock.uptimeMillis();

    TouchSample(float x, float y) {
        this.position = new PointF(x, y);
    }

    /**
     * This sample's time minus the other one's, in milliseconds.
     */
    long timeSince(TouchSample other) {
        return this.time - other.time;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TouchSample)) {
            return false;
        }
        TouchSample sample = (TouchSample) other;
        if (this.time != sample.time || !this.position.equals(sample.position)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Folds the long time's high and low halves into an int, then mixes in the position's
        // hash.
        return ((((int) (this.time ^ (this.time >>> 32))) + 527) * 31) + this.position.hashCode();
    }
}
