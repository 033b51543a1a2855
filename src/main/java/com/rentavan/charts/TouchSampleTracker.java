/*
 * Keeps the ordered touch samples of one pointer and tracks whether that pointer is down.
 * addSample appends samples and skips an exact repeat of the last one. currentIndex marks where
 * getDisplacement starts. handleAction keeps the last sample when the pointer ends, which
 * getElapsedTime uses. Velocity comes from the host's shared VelocityTracker, read for this
 * pointer id.
 */
package com.rentavan.charts;

import android.graphics.PointF;
import android.view.VelocityTracker;

import java.util.ArrayList;

class TouchSampleTracker {
    private boolean active;
    private int currentIndex;
    private final int id;
    private TouchSample lastSample;
    private final ArrayList<TouchSample> samples = new ArrayList();
    /**
     * The tracker may be absent, so every use checks it for null.
     */
    private final VelocityTrackerHost velocitySource;

    TouchSampleTracker(int id, VelocityTrackerHost velocitySource) {
        this.id = id;
        this.velocitySource = velocitySource;
    }

    TouchSample sampleAt(int index) {
        return (TouchSample) this.samples.get(index);
    }

    /**
     * Codes 0 and 5 activate the pointer; codes 1, 3 and 6 keep the last sample and deactivate;
     * all other codes are ignored.
     */
    void handleAction(int action) {
        switch (action) {
            case 0:
            case 5:
                this.active = true;
                return;
            case 1:
            case 3:
                // This is null when no samples exist.
                this.lastSample = getLastSample();
                this.active = false;
                return;
            case 6:
                this.lastSample = getLastSample();
                this.active = false;
                return;
            default:
                return;
        }
    }

    boolean addSample(TouchSample touchSample) {
        // Only the most recent sample is compared, so equal samples that are not adjacent are both
        // kept.
        if (this.samples.isEmpty() || !touchSample.equals(getLastSample())) {
            this.samples.add(touchSample);
            return true;
        }
        return false;
    }

    void clear() {
        // Leaves active and lastSample as they are; reset also forgets lastSample.
        this.currentIndex = 0;
        this.samples.clear();
        if (this.velocitySource.getVelocityTracker() != null) {
            this.velocitySource.getVelocityTracker().clear();
        }
    }

    TouchSample getCurrentSample() {
        // ArrayList.get throws when the index is out of range, for example on an empty list.
        return sampleAt(this.currentIndex);
    }

    VectorF getDisplacement() {
        // With the current index already at the last sample, this yields a zero vector.
        return displacementBetween(this.currentIndex, this.samples.size() - 1);
    }

    TouchSample getFirstSample() {
        return sampleAt(0);
    }

    long getElapsedTime() {
        if (this.lastSample != null) {
            // This stays 0 until an up, cancel or pointer-up action has stored lastSample.
            return this.lastSample.timeSince(getFirstSample());
        }
        return 0;
    }

    VectorF computeVelocity() {
        float velocityX = 0.0f;
        float velocityY = 0.0f;
        VelocityTracker tracker = this.velocitySource.getVelocityTracker();
        if (tracker != null) {
            // A units value of 1000 makes the velocities pixels per second.
            tracker.computeCurrentVelocity(1000);
            velocityX = tracker.getXVelocity(this.id);
            velocityY = tracker.getYVelocity(this.id);
        }
        return new VectorF(velocityX, velocityY);
    }

    TouchSample getLastSample() {
        return this.samples.isEmpty() ? null : sampleAt(this.samples.size() - 1);
    }

    void selectLastSample() {
        // On an empty list this sets -1, which makes the displacement guard return zero.
        this.currentIndex = this.samples.size() - 1;
    }

    VectorF displacementBetween(int fromIndex, int toIndex) {
        int sampleCount = this.samples.size();
        // A backward, negative or out-of-range pair gives a zero vector instead of throwing.
        if (fromIndex >= toIndex || fromIndex < 0 || sampleCount <= toIndex) {
            return new VectorF(0.0f, 0.0f);
        }
        TouchSample fromSample = (TouchSample) this.samples.get(fromIndex);
        TouchSample toSample = (TouchSample) this.samples.get(toIndex);
        return VectorF.between(fromSample.position, toSample.position);
    }

    boolean isActive() {
        return this.active;
    }

    boolean hasMovedBeyond(float deltaThreshold) {
        int i = 0;
        float totalDX = 0.0f;
        float totalDY = 0.0f;
        while (i < this.samples.size() - 1) {
            PointF delta = displacementBetween(i, i + 1).toPointF();
            totalDX += delta.x;
            totalDY += delta.y;
            // The running totals are checked after each step. With deltas (3,0) and (4,0) and a
            // threshold of 5, this returns true at the second step.
            if (totalDX > deltaThreshold || totalDY > deltaThreshold) {
                return true;
            }
            i++;
        }
        return false;
    }

    void reset() {
        // Clearing lastSample makes getElapsedTime return 0 until the next release.
        this.lastSample = null;
        clear();
    }
}
