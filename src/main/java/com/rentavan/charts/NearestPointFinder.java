/*
 * Finds a point on the line through nearby data points that matches a position along one axis. It
 * keeps each consecutive pair of points whose span on that axis contains the position,
 * interpolates each kept pair at that position, and picks the one nearest on the other axis. If no
 * pair qualifies, it falls back to the given data point. Scratch points and the result point are
 * reused from call to call, so callers must copy the returned point before calling again.
 */
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

class NearestPointFinder {
    /**
     * Scratch endpoints for the pair being examined, overwritten on every loop step.
     */
    private final MutablePoint endPoint = new MutablePoint();
    private final MutablePoint nearestPoint = new MutablePoint();
    private final List<Segment> segments = new ArrayList();
    private final MutablePoint startPoint = new MutablePoint();

    /**
     * Copies the endpoint coordinates, because the scratch points are overwritten before the list
     * is read.
     */
    private static class Segment {
        double endX;
        double endY;
        double startX;
        double startY;

        private Segment() {
        }

        static Segment create(MutablePoint a, MutablePoint b) {
            Segment seg = new Segment();
            seg.startX = a.x;
            seg.startY = a.y;
            seg.endX = b.x;
            seg.endY = b.y;
            return seg;
        }
    }

    NearestPointFinder() {
    }

    MutablePoint findNearestPoint(InternalDataPoint nearestPoint, MutablePoint point, InternalDataPoint[] nearbyPoints, boolean forXAxis) {
        // Clears the segments from the previous call; otherwise stale segments would compete for
        // the nearest point.
        reset();
        double alongValue;
        double crossValue;
        // The along value is matched against segment spans, and the cross value is what distance
        // is measured on.
        if (forXAxis) {
            alongValue = point.x;
            crossValue = point.y;
        } else {
            alongValue = point.y;
            crossValue = point.x;
        }
        collectSegments(nearbyPoints, alongValue, forXAxis);
        // Fallback when no segment spans the position, for example with fewer than two nearby
        // points.
        if (!findClosestOnSegments(forXAxis, alongValue, crossValue)) {
            setNearestPoint(nearestPoint);
        }
        return this.nearestPoint;
    }

    private void collectSegments(InternalDataPoint[] nearbyPoints, double alongValue, boolean forXAxis) {
        // An array of n points yields n-1 pairs. An empty array gives stop -1, so the loop does
        // not run.
        int stop = nearbyPoints.length - 1;
        for (int i = 0; i < stop; i++) {
            this.startPoint.x = nearbyPoints[i].xValue;
            this.startPoint.y = nearbyPoints[i].yValue;
            this.endPoint.x = nearbyPoints[i + 1].xValue;
            this.endPoint.y = nearbyPoints[i + 1].yValue;
            // Swapping so that start is at most end on the axis lets the range test work whatever
            // order the data is in.
            orderEndpoints(forXAxis);
            // Both bounds are inclusive, so a position on a shared vertex adds both neighbouring
            // segments.
            if (alongValue >= (forXAxis ? this.startPoint.x : this.startPoint.y) && alongValue <= (forXAxis ? this.endPoint.x : this.endPoint.y)) {
                this.segments.add(Segment.create(this.startPoint, this.endPoint));
            }
        }
    }

    private boolean findClosestOnSegments(boolean forXAxis, double alongValue, double crossValue) {
        boolean foundValue = false;
        double closestDistance = Double.MAX_VALUE;
        for (Object entry : this.segments.toArray()) {
            Segment segment = (Segment) entry;
            // For a segment from (0,0) to (10,20) with x along 2.5, the fraction is 0.25 and the
            // point is (2.5,5). A cross y of 7 then gives distance 2.
            double segmentPercent = segmentFraction(segment, forXAxis, alongValue);
            double x = segment.startX + ((segment.endX - segment.startX) * segmentPercent);
            double y = segment.startY + ((segment.endY - segment.startY) * segmentPercent);
            double distance = forXAxis ? Math.abs(crossValue - y) : Math.abs(crossValue - x);
            // The comparison is strict, so on a tie the earlier segment is kept.
            if (distance < closestDistance) {
                this.nearestPoint.x = x;
                this.nearestPoint.y = y;
                closestDistance = distance;
                foundValue = true;
            }
        }
        return foundValue;
    }

    private double segmentFraction(Segment segment, boolean forXAxis, double startValue) {
        double min = forXAxis ? segment.startX : segment.startY;
        double max = forXAxis ? segment.endX : segment.endY;
        // A segment with zero length on the axis returns fraction 1, which is its end point,
        // avoiding a division by zero.
        return max != min ? Math.abs((startValue - min) / (max - min)) : 1.0d;
    }

    private void setNearestPoint(InternalDataPoint nearestPoint) {
        this.nearestPoint.x = nearestPoint.xValue;
        this.nearestPoint.y = nearestPoint.yValue;
    }

    private void orderEndpoints(boolean forXAxis) {
        boolean switchPoints = forXAxis ? this.startPoint.x > this.endPoint.x : this.startPoint.y > this.endPoint.y;
        if (switchPoints) {
            double startX = this.startPoint.x;
            double startY = this.startPoint.y;
            this.startPoint.x = this.endPoint.x;
            this.startPoint.y = this.endPoint.y;
            this.endPoint.x = startX;
            this.endPoint.y = startY;
        }
    }

    private void reset() {
        this.startPoint.x = 0.0d;
        this.startPoint.y = 0.0d;
        this.endPoint.x = 0.0d;
        this.endPoint.y = 0.0d;
        this.segments.clear();
        this.nearestPoint.x = 0.0d;
        this.nearestPoint.y = 0.0d;
    }
}
