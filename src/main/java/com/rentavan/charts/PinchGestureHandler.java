/*
 * Turns changes in the number of touch points into pinch callbacks for a ChartAxes view and a
 * gesture listener. onTouchPoints chooses a case from the old and new counts: one to two reports a
 * second touch down, two to two reports a pinch once either point has moved beyond the movement
 * threshold, and two to one ends the gesture either as a plain second touch up or as a pinch end
 * that may fling. The pinching flag and currentScale carry state from one call to the next, and
 * each event goes to the view first, then to the listener.
 */
package com.rentavan.charts;

import android.graphics.PointF;

class PinchGestureHandler {

    private final ChartAxes view;
    private final ShinobiChart.OnGestureListener listener;
    private final GestureThresholds thresholds;
    /**
     * Holds the last scale computed while pinching; pinchEnd reports this value.
     */
    private VectorF currentScale = new VectorF(1, 1);
    /**
     * Becomes true once either point moves beyond the movement threshold and stays true until
     * handleSecondTouchUp clears it.
     */
    private boolean pinching = false;

    PinchGestureHandler(ChartAxes view, ShinobiChart.OnGestureListener listener, GestureThresholds thresholds) {
        super();
        this.view = view;
        this.listener = listener;
        this.thresholds = thresholds;
    }

    private void handlePinch(TouchSampleTracker primaryTracker, TouchSampleTracker secondaryTracker) {
        // The value before this call's update decides the start points: on the call that first
        // crosses the threshold they are each tracker's first sample, so the first pinch covers
        // all movement since touch down; later calls start from each tracker's current sample.
        boolean startedAfterMinimumMove = pinching;
        pinching = exceedsThreshold(primaryTracker.getDisplacement().length(),
                secondaryTracker.getDisplacement().length());
        if (pinching) {
            PointF primaryStart = startedAfterMinimumMove ? primaryTracker.
                    getCurrentSample().position :
                    primaryTracker.getFirstSample().position;
            PointF secondaryStart = startedAfterMinimumMove ? secondaryTracker.
                    getCurrentSample().position :
                    secondaryTracker.getFirstSample().position;

            PointF start = midpoint(primaryStart, secondaryStart);

            // The start points are read before selectLastSample is called, so that call cannot
            // change them.
            primaryTracker.selectLastSample();
            secondaryTracker.selectLastSample();

            PointF end = midpoint(primaryTracker.getLastSample().position, secondaryTracker.getLastSample().position);

            // Finger separation at the start and now, taken per axis with abs, so x and y are
            // scaled independently.
            VectorF start_distance = VectorF.between(primaryStart, secondaryStart);
            VectorF current_distance = VectorF.between(primaryTracker.getLastSample()
                            .position,
                    secondaryTracker.getLastSample().position);

            currentScale = computeScale(start_distance.abs(),
                    current_distance.abs());
            view.pinch(start, end, currentScale);
            listener.onPinch(view, start, end, currentScale);
        }
    }

    boolean onTouchPoints(int oldNumberOfTouchPoints,
            int newNumberOfTouchPoints, TouchSampleTracker primaryPointTracker,
            TouchSampleTracker secondaryPointTracker) {
        // Returns true only for the three handled transitions; other counts, such as 0 to 1 or 2
        // to 3, return false and leave the state unchanged.
        if (oldNumberOfTouchPoints == 1 && newNumberOfTouchPoints == 2) {
            handleSecondTouchDown(primaryPointTracker, secondaryPointTracker);
            return true;
        } else if (oldNumberOfTouchPoints == 2 && newNumberOfTouchPoints == 2) {
            handlePinch(primaryPointTracker, secondaryPointTracker);
            return true;
        } else if (oldNumberOfTouchPoints == 2 && newNumberOfTouchPoints == 1) {
            handleSecondTouchUp(primaryPointTracker, secondaryPointTracker);
            return true;
        }
        return false;
    }

    private void handleSecondTouchDown(TouchSampleTracker primaryPointTracker,
            TouchSampleTracker secondaryPointTracker) {
        view.secondTouchDown(primaryPointTracker.getFirstSample().position,
                secondaryPointTracker.getFirstSample().position);
        listener.onSecondTouchDown(view, primaryPointTracker.getFirstSample().position,
                secondaryPointTracker.getFirstSample().position);

    }

    private void handleSecondTouchUp(TouchSampleTracker primaryPointTracker,
            TouchSampleTracker secondaryPointTracker) {
        pinching = false;

        boolean shouldFling = false;

        // If neither point moved beyond the threshold the gesture ends as a tap-like second touch
        // up; otherwise it ends as a pinch.
        if (!(primaryPointTracker.hasMovedBeyond(thresholds.movementThreshold)
                || secondaryPointTracker.hasMovedBeyond(thresholds.movementThreshold))) {
            view.secondTouchUp(primaryPointTracker.getLastSample().position,
                    secondaryPointTracker.getLastSample().position);
            listener.onSecondTouchUp(view, primaryPointTracker.getLastSample().position,
                    secondaryPointTracker.getLastSample().position);
        } else {
            VectorF primaryVelocity = primaryPointTracker.computeVelocity();
            VectorF secondaryVelocity = secondaryPointTracker.computeVelocity();

            // Either finger alone moving faster than the fling threshold is enough to fling.
            if (primaryVelocity.length() > thresholds.flingVelocityThreshold ||
                    secondaryVelocity.length() > thresholds.flingVelocityThreshold) {
                shouldFling = true;
            }
            PointF middle = midpoint(primaryPointTracker.getLastSample().position,
                    secondaryPointTracker.getLastSample().position);

            view.pinchEnd(middle, shouldFling, currentScale);

            listener.onPinchEnd(view, middle, shouldFling, currentScale);
        }
        // Both trackers are cleared on either branch, so the next gesture starts from fresh
        // samples.
        primaryPointTracker.clear();
        secondaryPointTracker.clear();

    }

    private VectorF computeScale(VectorF start_distance,
            VectorF current_distance) {
        float xStartDistance = start_distance.x;
        float yStartDistance = start_distance.y;

        float xScale = 1;
        float yScale = 1;

        // An axis is scaled only when both separations exceed minimumScaleDistance, which avoids
        // dividing by a near-zero start: with a limit of 10, an x separation going from 100 to 150
        // gives 1.5, while a y start of 5 leaves yScale at 1.
        if (xStartDistance > thresholds.minimumScaleDistance
                && current_distance.x > thresholds.minimumScaleDistance) {
            xScale = current_distance.x / xStartDistance;
        }
        if (yStartDistance > thresholds.minimumScaleDistance
                && current_distance.y > thresholds.minimumScaleDistance) {
            yScale = current_distance.y / yStartDistance;
        }

        return new VectorF(xScale, yScale);
    }

    private PointF midpoint(PointF p1, PointF p2) {
        return new PointF((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
    }

    private boolean exceedsThreshold(float primaryPointDisplacement, float secondaryPointDisplacement) {
        // While pinching is already true this returns true whatever the displacement, so a pinch
        // continues through small movements.
        if (pinching || primaryPointDisplacement > thresholds.movementThreshold
                || secondaryPointDisplacement > thresholds.movementThreshold) {
            return true;
        }
        return false;
    }
}
