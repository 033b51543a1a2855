package com.rentavan.charts;

import java.util.List;

/**
 * Helper class for analysing data points supplied to the LineSeries and updating the corresponding vertex
 * buffers. The builder takes stacked ranges into account.
 *
 */
class LineSeriesBuilder extends RangeCalculator {

    // region Buffer caches
    private final LineBuffer primaryBuffer;
    private final LineBuffer secondaryBuffer;

    /**
     * Per-series vertex data, shared by reference with LineSeriesRenderer. points and widths hold
     * interleaved x,y floats, two per data point.
     */
    static class LineBuffer {

        float[] points;
        float baseline;
        float[] widths;
        int[] indices;

        /**
         * Counts floats written, not data points: two per point, so 3 points give 6.
         */
        int pointCount = 0;
        
        /**
         * Write cursor into points and widths during a stacked build. resetBuffer sets it back to
         * 0.
         */
        int pointIndex;

        /**
         * Reallocates whenever the length differs, not only when it is too small, so the array
         * length always equals the request. Old contents are not kept.
         */
        void ensurePointsCapacity(int pointsCount) {
            if (points == null || points.length != pointsCount) {
                points = new float[pointsCount];
            }
        }

        void ensureWidthsCapacity(int widthsCount) {
            if (widths == null || widths.length != widthsCount) {
                widths = new float[widthsCount];
            }
        }

        void ensureIndicesCapacity(int indicesCount) {
            if (indices == null || indices.length != indicesCount) {
                indices = new int[indicesCount];
            }
        }
    }

    // endregion

    LineSeriesBuilder(LineSeries series, LineBuffer primaryBuffer, LineBuffer secondaryBuffer) {
        super(true, series);
        this.primaryBuffer = primaryBuffer;
        this.secondaryBuffer = secondaryBuffer;
    }

    /**
     * Unstacked path: each axis direction is built on its own, and offsetPoints is called with
     * false, so coordinates are not shifted by the baseline.
     */
    @Override
    public void fillBuffer() {

        buildBuffer(primaryBuffer, AxisDirection.primary);
        buildBuffer(secondaryBuffer, AxisDirection.secondary);
    }

    /**
     * Index 0 is the bottom of the stack. For each direction, processSeries resets the buffers of
     * every series above the bottom one and buildLines fills them. The bottom series is then built
     * like an unstacked series but shifted by its baseline.
     */
    @Override
    public void buildStackedBuffers(List<CartesianSeries<?>> stackableSeries) {
        final LineSeries bottomSeries = (LineSeries) stackableSeries.get(0);
        final LineSeriesBuilder builder = (LineSeriesBuilder) bottomSeries.rangeCalculator;

        builder.assignBaseline(bottomSeries, bottomSeries.primaryBuffer);
        processSeries(stackableSeries, AxisDirection.primary, BufferStore.primary);
        buildLines(stackableSeries, AxisDirection.primary, BufferStore.primary);
        // true shifts the bottom series' screen coordinates by its own baseline, which is already
        // assigned just above.
        builder.offsetPoints(true, bottomSeries.primaryBuffer.baseline, AxisDirection.primary);
        builder.resizeBuffer(bottomSeries.primaryBuffer, AxisDirection.primary);
        builder.copyPoints(bottomSeries.primaryBuffer, AxisDirection.primary);

        builder.assignBaseline(bottomSeries, bottomSeries.secondaryBuffer);
        processSeries(stackableSeries, AxisDirection.secondary, BufferStore.secondary);
        buildLines(stackableSeries, AxisDirection.secondary, BufferStore.secondary);
        builder.offsetPoints(true, bottomSeries.secondaryBuffer.baseline, AxisDirection.secondary);
        builder.resizeBuffer(bottomSeries.secondaryBuffer, AxisDirection.secondary);
        builder.copyPoints(bottomSeries.secondaryBuffer, AxisDirection.secondary);
    }

    /**
     * The order matters. The baseline must be set before the offset reads it, and resizeBuffer
     * must size points before copyPoints writes into it.
     */
    private void buildBuffer(LineBuffer buffer, AxisDirection direction) {
        assignBaseline(series, buffer);
        offsetPoints(false, buffer.baseline, direction);
        resizeBuffer(buffer, direction);
        copyPoints(buffer, direction);
    }

    /**
     * Clears the series data and resizes the buffer's points and indices to the current number of
     * data points.
     *
     */
    private void resizeBuffer(LineBuffer buffer, AxisDirection direction) {
        series.seriesData.clear();
        final int numberOfPoints = direction.getPoints(series).length;
        // Two floats (x,y) per point and one index per point.
        buffer.ensurePointsCapacity(numberOfPoints * 2);
        buffer.ensureIndicesCapacity(numberOfPoints);
    }

    /**
     * Copies the screen coordinates of the series' points into the buffer.
     *
     */
    private void copyPoints(LineBuffer buffer, AxisDirection direction) {
        final InternalDataPoint[] points = direction.getPoints(series);
        int index = 0;
        for (InternalDataPoint point : points) {
            buffer.points[index] = (float) point.screenX;
            buffer.points[index + 1] = (float) point.screenY;
            index += 2;
        }
        // Ends as twice the point count, matching the unit LineBuffer.pointCount uses.
        buffer.pointCount = index;
    }

    /**
     * Computes the buffer's baseline value using the series' baseline calculator.
     *
     * @param series
     * The series to analyse.
     * @param buffer
     * The Buffer containing the baseline.
     */
    private void assignBaseline(CartesianSeries<?> series, LineBuffer buffer) {
        buffer.baseline = (float)series.baselineCalculator.calculate(series);
    }

    /**
     * Offsets the series' x/y coordinates by the given baseline, or by zero when offsetWithBaseline
     * is false.
     *
     */
    private void offsetPoints(boolean offsetWithBaseline, float baseline,
                                     AxisDirection direction) {
        final float offset = offsetWithBaseline ? baseline : 0;
        for (InternalDataPoint point : direction.getPoints(series)) {
            // Only one coordinate is rewritten: screenX for vertical series, screenY otherwise.
            // With the flag false the offset is 0.
            if (series.orientation == Series.Orientation.VERTICAL) {
                point.screenX = point.x + offset;
            } else {
                point.screenY = point.y + offset;
            }
        }
    }

    /**
     * Emits the stacked line points of every series for each iteration position.
     */
    private static void buildLines(List<CartesianSeries<?>> renderingOrder, AxisDirection direction, BufferStore bufferStore) {
        // Walks from the top series (last in the list) downward. The loop stops at the bottom
        // series because it has no previous series, so the bottom series is never emitted here.
        final SeriesIterator iterator = new SeriesIterator(renderingOrder, false, direction);
        while (iterator.hasNext()) {
            SeriesIterator.IterationState iteration = iterator.next();

            LineSeries firstSeries = (LineSeries) renderingOrder.get(renderingOrder.size() - 1);
            while (firstSeries.hasPreviousSeries()) {
                LineSeries secondSeries = (LineSeries) firstSeries.getPreviousSeries();

                final SeriesIterator.PointState pointState = iteration.getPointState(firstSeries);
                if (isInRange(pointState, iteration.position, direction)) {
                    final InternalDataPoint point = direction.getPoints(firstSeries)[pointState.index];

                    final LineBuffer lineBuffer = bufferStore.getBuffer(firstSeries);
                    final LineSeriesRenderer renderer = (LineSeriesRenderer) firstSeries.renderer;
                    // The renderer baseline is recomputed for every emitted point. emitPoint falls
                    // back to it when there is no series below.
                    renderer.baseline = (float)firstSeries.baselineCalculator.calculate(firstSeries);
                    final LineSeriesBuilder builder = (LineSeriesBuilder) firstSeries.rangeCalculator;
                    builder.emitPoint(renderer, point, iteration, secondSeries, lineBuffer, direction);
                }

                firstSeries = secondSeries;
            }
        }
    }

    private static void processSeries(List<CartesianSeries<?>> renderingOrder, AxisDirection direction, BufferStore bufferStore) {

        // Every buffer is sized for one point per iteration position across all stacked series, so
        // no single series can overflow it.
        final int maxPointCount = countPoints(renderingOrder, false, direction);
        LineSeries series = (LineSeries) renderingOrder.get(renderingOrder.size() - 1);
        // Same walk as buildLines, so the bottom series' buffer is left untouched here.
        while (series.hasPreviousSeries()) {
            series.seriesData.clear();
            ((LineSeriesBuilder) series.rangeCalculator).resetBuffer(series, maxPointCount, bufferStore);
            series = (LineSeries) series.getPreviousSeries();
        }
    }

    /**
     * Counts the iteration positions across the given series in the specified direction.
     */
    private static int countPoints(List<CartesianSeries<?>> series, boolean crop, AxisDirection direction) {
        // Counts positions by draining a fresh iterator. The iterator passed to other methods is
        // not consumed.
        final SeriesIterator iterator = new SeriesIterator(series, crop, direction);
        int count = 0;
        while (iterator.hasNext()) {
            iterator.next();
            count++;
        }
        return count;
    }

    @Override
    void accumulateStackedRange(List<CartesianSeries<?>> stackableSeries, SeriesIterator.IterationState iterationState, NumberRange range, AxisDirection direction) {
        // do-while with a null stop includes the bottom series. The list must not be empty.
        CartesianSeries<?> series = stackableSeries.get(stackableSeries.size() - 1);
        do {
            final SeriesIterator.PointState pointState = iterationState.getPointState(series);
            if (isInRange(pointState, iterationState.position, direction)) {
                range.setBounds(stackedValue(series, iterationState, direction));
            }
            series = series.getPreviousSeries();
        } while (series != null);
    }

    @Override
    void accumulateIncludedStackedRange(List<CartesianSeries<?>> stackableSeries, SeriesIterator.IterationState iterationState, NumberRange range, AxisDirection direction) {
        CartesianSeries<?> series = stackableSeries.get(stackableSeries.size() - 1);
        do {
            // An excluded series adds no bound of its own. Series above it still include its
            // values, because stackedValue recurses through every lower series.
            if (!series.excludedFromRange
                    && isInRange(iterationState.getPointState(series), iterationState.position, direction)) {
                range.setBounds(stackedValue(series, iterationState, direction));
            }
            series = series.getPreviousSeries();
        } while (series != null);
    }

    private void resetBuffer(LineSeries lineSeries, int maxPointCount, BufferStore bufferStore) {
        
        LineBuffer buffer = bufferStore.getBuffer(lineSeries);
        // widths is sized like points, since emitPoint writes a pair into both at the same cursor.
        buffer.ensurePointsCapacity(maxPointCount * 2);
        buffer.ensureWidthsCapacity(maxPointCount * 2);
        buffer.ensureIndicesCapacity(maxPointCount);
        // Both counters restart at 0 so the next emitPoint writes from the start of the arrays.
        buffer.pointCount = 0;
        buffer.pointIndex = 0;
        lineSeries.extraPoints.clear();
    }

    /**
     * Adds the points required for one line series
     *
     * @param iterationState
     * The IterationState to analyse
     * @param next
     * The series in the stack that is one behind the current line series
     * @param direction
     * The Direction of the axes that this point state pair is based on
     */
    private void emitPoint(LineSeriesRenderer renderer, InternalDataPoint point, SeriesIterator.IterationState iterationState, LineSeries next, LineBuffer buffer, AxisDirection direction) {

        // x is the iteration position, which may fall between this series' data points.
        final float x = (float)iterationState.position;
        final float y;

        float someExtraValue;

        // when the position falls exactly on this data point, the stacked value also becomes
        // the point's screen y value
        if (point.x == iterationState.position) {
            final double stacked = stackedValue(series, iterationState, direction);
            point.screenY = stacked;
            y = (float) stacked;
            // The level beneath this point. For example, stacked 7 with an own value of 3 gives 4.
            someExtraValue = (float) (stacked - point.y);
        } else {
            y = (float)stackedValue(series, iterationState, direction);
            // Otherwise this is the stacked value of the series below, or the renderer baseline
            // when there is none.
            someExtraValue = next != null ? (float)stackedValue(series.getPreviousSeries(), iterationState, direction) : renderer.baseline;

        }

        buffer.points[buffer.pointIndex] = x;
        buffer.points[buffer.pointIndex + 1] = y;
        // Horizontal series store x plus the lower edge of the band in widths, and the fill uses
        // it as a variable baseline. Vertical series store the point itself.
        if (series.orientation == Series.Orientation.VERTICAL) {
            buffer.widths[buffer.pointIndex] = x;
            buffer.widths[buffer.pointIndex + 1] = y;
        } else {
            buffer.widths[buffer.pointIndex] = x;
            buffer.widths[buffer.pointIndex + 1] = someExtraValue;
        }
        buffer.pointIndex += 2;

        // pointCount follows the cursor, so it also counts floats.
        buffer.pointCount = buffer.pointIndex;

        // The renderer appends these to seriesData before drawing, so they can be drawn as
        // markers.
        if (((LineSeries) series).hasExtraPoints()) {
            // if the x position the InternalDataPoint value lies on the line of iterationState.position
            // then create a copy, otherwise create a new point at the same position as
            // iterationState.position that is interpolated between the two points
            final InternalDataPoint move = (point.x == iterationState.position) ? new InternalDataPoint(point) : new InternalDataPoint(x, y);
            ((LineSeries) series).extraPoints.add(move);
        }
    }

    /**
     * Returns a linearly interpolated value between two data points at the given value.
     *
     * @param first
     * The point before the given value.
     * @param second
     * The point after the given value.
     * @param value
     * x or y value used to establish the point along the line between first and second.
     * This value must be inbetween first and seconds respective x or y values (x when the
     * orientation is HORIZONTAL or y if it is VERTICAL).
     * @param orientation
     * the orientation that x and y will be treated in.
     */
    private static double interpolate(InternalDataPoint first, InternalDataPoint second, double value,
                                      Series.Orientation orientation) {
        // first and second must differ on the interpolation axis, or the division yields a
        // non-finite value. Example: (0,10) to (4,30) at 1 gives 10 + 20*1/4 = 15.
        if (orientation == Series.Orientation.HORIZONTAL) {
            return first.y + (second.y - first.y) * (value - first.x) / (second.x - first.x);
        } else {
            return first.x + (second.x - first.x) * (value - first.y) / (second.y - first.y);
        }
    }

    /**
     * Returns linearly interpolated value at specified range
     *
     * @param current
     * series in which the value is queried
     * @param iterationState
     * The IterationState to analyse
     * @param direction
     * The Direction of the axes that this point state pair is based on
     * @return the stacked value at the iteration position
     */
    private static double stackedValue(CartesianSeries<?> current,
                                    SeriesIterator.IterationState iterationState, AxisDirection direction) {
        // Stacked level = baseline of the bottom series plus each series' own value at the
        // position, summed upward. A series whose points do not span the position adds 0. Example:
        // baseline 0, bottom 2, middle 3 makes middle's level 5.
        final CartesianSeries<?> previous = current.getPreviousSeries();

        double level;
        if (previous == null) {
            level = current.baselineCalculator.calculate(current);
        } else {
            level = stackedValue(previous, iterationState, direction);
        }

        final SeriesIterator.PointState pointState = iterationState.getPointState(current);
        if (isInRange(pointState, iterationState.position, direction)) {

            final InternalDataPoint[] points = direction.getPoints(current);
            InternalDataPoint currentPoint = points[pointState.index];
            final Series.Orientation orientation = current.orientation;

            final double x = (orientation == Series.Orientation.HORIZONTAL) ? currentPoint.x : currentPoint.y;
            final double y = (orientation == Series.Orientation.HORIZONTAL) ? currentPoint.y : currentPoint.x;

            // An exact hit adds the point's value. Otherwise the value is interpolated between the
            // point before pointState.index and the point at it.
            if (x == iterationState.position) {
                level += y;
            } else {
                final InternalDataPoint previousPoint = points[pointState.index - 1];
                level += LineSeriesBuilder.interpolate(previousPoint, currentPoint, iterationState.position,
                        orientation);
            }
        }

        return level;
    }

    /**
     * Checks that the point state is valid and that the position lies between the x values of
     * the series' first and last points.
     *
     * @param pointState
     * The PointState to be validated
     * @param position
     * The range value
     * @param direction
     * The Direction to be used
     * @return a boolean indicating if the pointState is valid
     */
    private static boolean isInRange(SeriesIterator.PointState pointState, double position, AxisDirection direction) {
        // An invalid state is never in range.
        if (!pointState.isValid()) {
            return false;
        }
        final InternalDataPoint[] points = direction.getPoints(pointState.series);
        // Inclusive at both ends. Reads the first and last point, so the points array must be
        // non-empty and ordered by x.
        return points[0].x <= position && points[points.length - 1].x >= position;
    }

}
