// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// the curve used when none is set: the change follows progress evenly.
package com.rentavan.charts;

class DefaultAnimationCurve implements AnimationCurve {
    DefaultAnimationCurve() {
    }

    @Override
    public float valueAtTime(float progress) {
        return progress;
    }
}
