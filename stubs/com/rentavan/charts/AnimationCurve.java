// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// maps an animation's progress (0 to 1) to the share of the change shown.
package com.rentavan.charts;

interface AnimationCurve {
    float valueAtTime(float progress);
}
