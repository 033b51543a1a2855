/*
 * Records selected point indices in a SparseBooleanArray. Only selected indices are stored, so an
 * index never set reads as unselected.
 */
package com.rentavan.charts;

import android.util.SparseBooleanArray;

class PointSelectionSet implements PointSelectionState {
    private final SparseBooleanArray selected = new SparseBooleanArray();

    PointSelectionSet() {
    }

    private void markSelected(int pointIndex) {
        this.selected.put(pointIndex, true);
    }

    private void markUnselected(int pointIndex) {
        // Deleting the entry rather than storing false keeps only selected indices in the array.
        this.selected.delete(pointIndex);
    }

    public boolean isSelected(int pointIndex) {
        // A missing key returns the array's default of false.
        return this.selected.get(pointIndex);
    }

    public void setSelected(boolean selected, int pointIndex) {
        if (selected) {
            markSelected(pointIndex);
        } else {
            markUnselected(pointIndex);
        }
    }

    public void reset() {
        this.selected.clear();
    }
}
