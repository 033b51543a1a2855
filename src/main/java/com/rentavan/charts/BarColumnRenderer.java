/*
 * Base renderer for bar and column series. It rebuilds the bar geometry on every draw and issues
 * up to two GL passes, a fill pass and an outline pass, over a shared buffer of x,y points. The
 * points, their count and the per-point baseline offsets are written from outside this class, for
 * example by StackedBarColumnRangeCalculator through the ensure methods. The offsets are reset to
 * zero after each draw.
 */
package com.rentavan.charts;

import java.util.Arrays;

abstract class BarColumnRenderer<S extends BarColumnSeriesStyle, T extends BarColumnSeries<S>>
        extends SeriesRenderer<S, T> {
    /* package */float[] baselineOffsets;
    /* package */float[] points;
    /* package */int pointCount = 0;

    /**
     * Two-slot index array shared by both draw passes; it is allocated once.
     */
    private final int[] bufferIndices = new int[2];
    private final BarColumnGeometryBuilder<S> geometryBuilder = new BarColumnGeometryBuilder<S>(
            new DefaultStyleSelector<S>());

    /**
     * Read from the series when the renderer is built, so later orientation changes on the series
     * do not reach this renderer.
     */
    private final int orientation;

    BarColumnRenderer(T barColumnSeries) {
        super(barColumnSeries);
        orientation = barColumnSeries.orientation.toInt();

    }

    /**
     * Draws nothing for a non-drawable series. The geometry is rebuilt from the current styles on
     * each call. The count handed to the drawer is pointCount, the number of floats written, not
     * the number of bars.
     */
    @Override
    void drawSeries(SChartGLDrawer shaders, float[] modelViewProjMatrix, float screenDensity) {
        if (series.isDrawable()) {
            final float barWidth = series.getBarWidth();
            final BarColumnGeometry barColumnGeometry = geometryBuilder.buildGeometry(series, screenDensity);
            // Sizes the gradient arrays by the adapter's display list, while the geometry lists
            // hold one entry per internal data point.
            final int numberOfPoints = series.dataAdapter.getDataPointsForDisplay().size();
            // The fill pass runs when the geometry reports a shadow, which the builder also sets
            // when only outlines exist.
            if (barColumnGeometry.isShadowPresent()) {
                shaders.drawBarColumnFill(series.getSeriesId(), points, series,
                                                      baselineOffsets,
                                                      bufferIndices,
                                                      pointCount,
                                                      barColumnGeometry.getBaseStarts(),
                                                      barColumnGeometry.getBaseEnds(),
                                                      barColumnGeometry.getHeightStarts(),
                                                      barColumnGeometry.getHeightEnds(),
                                                      barWidth,
                                                      baseline,
                                                      barColumnGeometry.getFillStyles(),
                                                      barColumnGeometry.getGradients()
                                                              .toArray(new int[numberOfPoints][]),
                                                      barColumnGeometry.getGradientStops()
                                                              .toArray(new float[numberOfPoints][]),
                                                      orientation,
                                                      barColumnGeometry.getBarStyle(),
                                                      barColumnGeometry.areOutlinesPresent(),
                                                      modelViewProjMatrix);
            }
            if (barColumnGeometry.areOutlinesPresent()) {
                shaders.drawBarColumnLine(series.getSeriesId(),
                                                      points,
                                                      series,
                                                      baselineOffsets,
                                                      bufferIndices,
                                                      pointCount,
                                                      barColumnGeometry.getOutlineStarts(),
                                                      barColumnGeometry.getOutlineEnds(),
                                                      barWidth,
                                                      barColumnGeometry.getShadowDepths(),
                                                      baseline,
                                                      orientation,
                                                      modelViewProjMatrix);
            }
            // Offsets are zeroed after drawing so the next stacking pass starts from zero. They
            // are null for series prepared by copyPointsToBuffer, hence the check.
            if (baselineOffsets != null) {
                Arrays.fill(baselineOffsets, 0f);
            }

        }
    }

    /**
     * The length must match exactly; any other length gets a new zero-filled array and loses the
     * old contents. Callers pass two floats per point.
     */
    void ensurePointCapacity(int pointCapacity) {
        if (points == null || points.length != pointCapacity) {
            points = new float[pointCapacity];
        }
    }

    void ensureOffsetCapacity(int pointCapacity) {
        if (baselineOffsets == null || baselineOffsets.length != pointCapacity) {
            baselineOffsets = new float[pointCapacity];
        }
    }
}
