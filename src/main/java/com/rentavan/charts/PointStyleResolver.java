/*
 * The default resolver returns the selected point style for a selected index and the regular point
 * style for any other.
 */
package com.rentavan.charts;

interface PointStyleResolver {
    public static final PointStyleResolver DEFAULT_RESOLVER = new PointStyleResolver() {
        public PointStyle selectPointStyle(int pointIndex, SelectablePoint selection, PointStyleSource source) {
            if (selection.isPointSelected(pointIndex)) {
                return source.getSelectedPointStyle();
            }
            return source.getPointStyle();
        }
    };

    PointStyle selectPointStyle(int pointIndex, SelectablePoint selection, PointStyleSource source);
}
