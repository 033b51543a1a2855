/*
 * Computes value-axis ranges for bar and column series stacked on one another, and lays out their
 * stacked bar points. At each iteration position, a series' stacked value is its own value plus
 * the stacked value of the series below it, down to the bottom series' baseline. prepareSeries
 * resets each renderer's buffers before writing stacked points into them. copyPointsToBuffer is
 * the plain path that copies display positions without stacking.
 */
package com.rentavan.charts;

import java.util.List;

class StackedBarColumnRangeCalculator extends RangeCalculator {

    /**
     * Walks from the last visible series down the previous-stacked links and adds each stacked
     * total with 1% headroom; for example, a total of 200 extends the range to 202. It then adds
     * the first series' baseline so the base of the bars is inside the range.
     */
    @Override
    void calculateStackedRange(List<CartesianSeries<?>> visibleSeries, SeriesIterator.IterationState iterationState, NumberRange range, AxisDirection direction) {
        CartesianSeries<?> series = visibleSeries.get(visibleSeries.size() - 1);
        do {
            if (!series.excludedFromRange && iterationState.getPointState(series).hasPoint()) {
                double cumulativeValue = cumulativeValue(series, iterationState);
                range.extendToInclude(cumulativeValue * 1.01);
            }
            series = series.getPreviousStackedSeries();
        } while (series != null);

        final CartesianSeries<?> firstSeries = visibleSeries.get(0);
        range.extendToInclude(firstSeries.baselineCalculator.getBaseline(firstSeries));
    }

    /**
     * Recursive sum down the stack: the bottom series starts from its renderer's baseline, and
     * each series adds its own value only if its point sits at the current position. With baseline
     * 0 and values 10, 5 and 3 from bottom to top, the top series gets 18. For horizontal series,
     * x is matched against the current value and y is summed; otherwise it is the reverse.
     */
    private static double cumulativeValue(CartesianSeries<?> series, SeriesIterator.IterationState iterationState) {
        CartesianSeries<?>previousSeries = series.getPreviousStackedSeries();
        BarColumnRenderer renderer = (BarColumnRenderer) series.renderer;
        // Reads the baseline stored by initializeSeriesData or copyPointsToBuffer, so one of those
        // must run first for it to be current.
        double cumulativeValue = previousSeries == null ? renderer.baseline
                : cumulativeValue(previousSeries, iterationState);
        SeriesIterator.PointState pointState = iterationState.getPointState(series);
        if (pointState.hasPoint()) {
            InternalDataPoint point = series.internalData.dataPoints[pointState.index];
            final boolean isHorizontal = series.orientation == Series.Orientation.HORIZONTAL;
            final double originalValue = isHorizontal ? point.x : point.y;
            final double valueForBaseline = isHorizontal ? point.y : point.x;
            if (originalValue == iterationState.currentValue) {
                cumulativeValue += valueForBaseline;
            }
        }
        return cumulativeValue;
    }


    StackedBarColumnRangeCalculator(BarColumnSeries<?> barColumnSeries) {
        super(true, barColumnSeries);
    }

    /**
     * Must run before buildStackedPoints. It stores each baseline, sizes points to two floats and
     * offsets to one per data point, and resets pointCount so writing starts at zero.
     */
    private static void initializeSeriesData(List<CartesianSeries<?>> stackSeries) {
        for (CartesianSeries<?> series : stackSeries) {
            BarColumnRenderer renderer = (BarColumnRenderer)series.renderer;
            renderer.baseline = (float) series.baselineCalculator.getBaseline(series);
            renderer.ensurePointCapacity(series.internalData.dataPoints.length * 2);
            renderer.ensureOffsetCapacity(series.internalData.dataPoints.length);
            renderer.pointCount = 0;
        }
    }

    private static void buildStackedPoints(List<CartesianSeries<?>> series) {
        SeriesIterator iterator = new SeriesIterator(series, false, AxisDirection.X);
        while (iterator.hasNext()) {
            SeriesIterator.IterationState iterationState = iterator.nextIterationState();
            // Each position visits the series from the top of the stack down. A renderer's points
            // therefore follow iteration order, while offsets are written at the point's own data
            // index.
            CartesianSeries<?> currentSeries = series.get(series.size() - 1);
            do {
                SeriesIterator.PointState pointState = iterationState.getPointState(currentSeries);
                if (pointState.hasPoint()) {
                    BarColumnRenderer renderer = (BarColumnRenderer)currentSeries.renderer;
                    final InternalDataPoint point = currentSeries.internalData.dataPoints[pointState.index];
                    final boolean isHorizontal = currentSeries.orientation == Series.Orientation.HORIZONTAL;
                    final double originalValue = isHorizontal ? point.x : point.y;

                    if (originalValue == iterationState.currentValue) {
                        // For example, a stacked total of 18 for a point of value 3 stores offset
                        // 15, the top of the bars beneath it, and the stored display coordinate
                        // becomes 18.
                        final double baselineOffset = cumulativeValue(currentSeries, iterationState);
                        if (currentSeries.orientation == Series.Orientation.HORIZONTAL) {
                            renderer.points[renderer.pointCount++] = (float) (point.displayX);
                            renderer.points[renderer.pointCount++] = (float) (baselineOffset);
                            renderer.baselineOffsets[pointState.index] = (float) (baselineOffset - point.y);
                            //preserve the stacked y value on the point
                            point.displayY = baselineOffset;
                        } else {
                            renderer.points[renderer.pointCount++] = (float) baselineOffset;
                            renderer.points[renderer.pointCount++] = (float) point.displayY;
                            renderer.baselineOffsets[pointState.index] = (float) (baselineOffset - point.x);
                            //preserve the stacked x value on the point
                            point.displayX = baselineOffset;
                        }
                    }
                }
                currentSeries = currentSeries.getPreviousStackedSeries();
            } while (currentSeries != null);
        }
    }

    @Override
    void copyPointsToBuffer() {
        BarColumnRenderer renderer = (BarColumnRenderer) series.renderer;
        renderer.baseline = (float) series.baselineCalculator.getBaseline(series);
        renderer.pointCount = 0;
        renderer.ensurePointCapacity(series.internalData.dataPoints.length * 2);
        // A null offsets array marks the series as unstacked; BarColumnRenderer skips zeroing when
        // the offsets are null.
        renderer.baselineOffsets = null;
        for (int i = 0; i < series.internalData.dataPoints.length; i++) {
            InternalDataPoint obj;
            obj = series.internalData.dataPoints[i];
            renderer.points[renderer.pointCount++] = (float) obj.displayX;
            renderer.points[renderer.pointCount++] = (float) obj.displayY;
        }
    }

    /**
     * Same walk as the stacked range, but without the 1% headroom and without the
     * excludedFromRange check.
     */
    @Override
    void calculateUnstackedRange(List<CartesianSeries<?>> visibleSeries, SeriesIterator.IterationState iterationState, NumberRange range, AxisDirection direction) {
        CartesianSeries<?> series = visibleSeries.get(visibleSeries.size() - 1);
        do {
            if (iterationState.getPointState(series).hasPoint()) {
                double cumulativeValue = cumulativeValue(series, iterationState);
                range.extendToInclude(cumulativeValue);
            }
            series = series.getPreviousStackedSeries();
        } while (series != null);
        range.extendToInclude(visibleSeries.get(0).baselineCalculator.getBaseline(visibleSeries.get(0)));
    }

    @Override
    void prepareSeries(List<CartesianSeries<?>> series) {
        initializeSeriesData(series);
        buildStackedPoints(series);
    }
}
