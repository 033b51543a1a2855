/*
 * Holds a series' converted points, a backup of them, an array for rendered points, the x and y
 * ranges, and the selection state. replacePointsAndBackup sets the points and copies them into the
 * backup; restoreFromBackup copies the backup back over the points; replacePoints changes the
 * points and leaves the backup alone. Selection calls go to the supplied PointSelectionState.
 */
package com.rentavan.charts;

import java.util.List;

class SeriesPointBuffer {

    NumberRange xRange = new NumberRange();
    NumberRange yRange = new NumberRange();
    InternalDataPoint[] renderedPoints = new InternalDataPoint[0];

    private InternalDataPoint[] points = new InternalDataPoint[0];
    private InternalDataPoint[] backupPoints = new InternalDataPoint[0];

    private final PointSelectionState selection;

    /**
     * Create a new SeriesPointBuffer
     *
     * @param selection Holds the selection state of the points
     */
    SeriesPointBuffer(PointSelectionState selection) {
        this.selection = selection;
    }

    private void copyToBackup() {
        ensureBackupCapacity(points.length);
        // Copies references, so the backup shares its InternalDataPoint objects with points, and
        // changes made to one of those objects show through both arrays.
        System.arraycopy(points, 0, backupPoints, 0, points.length);
    }

    private void setPoints(List<InternalDataPoint> dataBufferList) {
        ensurePointCapacity(dataBufferList.size());
        // Capacity is set to exactly the list's size, so toArray fills that array in place and
        // returns it, with no trailing nulls.
        points = dataBufferList.toArray(points);
    }

    private void ensurePointCapacity(int size) {
        // Reallocates whenever the length differs: five points followed by three gives a new array
        // of length three.
        if (points == null || points.length != size) {
            points = new InternalDataPoint[size];
        }
    }

    private void ensureBackupCapacity(int size) {
        if (backupPoints == null || backupPoints.length != size) {
            backupPoints = new InternalDataPoint[size];
        }
    }

    InternalDataPoint[] getPoints() {
        return points;
    }

    void restoreFromBackup() {
        if (backupPoints != null) {
            // Resizes points to the backup's length first, so after a restore both arrays match
            // even if replacePoints changed the count since the last backup.
            ensurePointCapacity(backupPoints.length);
            System.arraycopy(backupPoints, 0, points, 0, backupPoints.length);
        }
    }

    void resetRanges() {
        xRange.reset();
        yRange.reset();
    }

    void resetSelection() {
        selection.reset();
    }

    boolean isPointSelected(int index) {
        return selection.isSelected(index);
    }

    void replacePoints(List<InternalDataPoint> points) {
        setPoints(points);
    }

    void replacePointsAndBackup(List<InternalDataPoint> points) {
        setPoints(points);
        copyToBackup();
    }

    void setPointSelected(boolean selected, int index) {
        this.selection.setSelected(selected, index);
    }

    void ensureRenderedCapacity(int size) {
        // A new array is created only when the size changes, with every entry null; otherwise the
        // old entries stay.
        if (renderedPoints == null || renderedPoints.length != size) {
            renderedPoints = new InternalDataPoint[size];
        }
    }
}
