/*
 * Extends Animation with three easing curves, for angle, fade and sweep. Each curve maps the
 * animation's progress to a value, which is clamped to 0 before the start and to 1 once elapsed
 * time passes the duration.
 */
package com.rentavan.charts;

class CurveAnimation extends Animation {
    private AnimationCurve angleCurve = new DefaultAnimationCurve();
    private AnimationCurve fadeCurve = new DefaultAnimationCurve();
    private AnimationCurve sweepCurve = new DefaultAnimationCurve();

    public CurveAnimation() {
    }

    /**
     * Passing null restores a DefaultAnimationCurve, so the curve fields are never null when the
     * value getters use them.
     */
    void setAngleCurve(AnimationCurve curve) {
        if (curve == null) {
            this.angleCurve = new DefaultAnimationCurve();
        } else {
            this.angleCurve = curve;
        }
    }

    void setFadeCurve(AnimationCurve curve) {
        if (curve == null) {
            this.fadeCurve = new DefaultAnimationCurve();
        } else {
            this.fadeCurve = curve;
        }
    }

    void setSweepCurve(AnimationCurve curve) {
        if (curve == null) {
            this.sweepCurve = new DefaultAnimationCurve();
        } else {
            this.sweepCurve = curve;
        }
    }

    float getAngleValue() {
        if (getElapsed() < 0.0f) {
            return 0.0f;
        }
        // This test is strict, so an elapsed time exactly equal to the duration still goes through
        // the curve.
        if (getElapsed() > getDuration()) {
            return 1.0f;
        }
        return this.angleCurve.valueAtTime(getProgress());
    }

    float getFadeValue() {
        if (getElapsed() < 0.0f) {
            return 0.0f;
        }
        if (getElapsed() > getDuration()) {
            return 1.0f;
        }
        // Evaluates the curve on reversed progress and flips the result. At progress 0.25 this
        // returns 1 minus the curve's value at 0.75.
        return 1.0f - this.fadeCurve.valueAtTime(1.0f - getProgress());
    }

    double getSweepValue() {
        if (getElapsed() < 0.0f) {
            return 0.0d;
        }
        if (getElapsed() > getDuration()) {
            return 1.0d;
        }
        return (double) this.sweepCurve.valueAtTime(getProgress());
    }
}
