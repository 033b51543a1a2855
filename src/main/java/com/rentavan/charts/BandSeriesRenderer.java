/*
 * Draws a band series as a filled region between a high and a low line, the two lines over it, and
 * then optional normal and selected markers for the high and low values. allocateBuffers sizes the
 * vertex and index buffers, but this class never writes their contents or the point counts; it
 * only reads them. Each draw first refreshes a cache of colors, widths and radii from the current
 * style. It then passes the buffers to the GL drawer in a fixed order, so later passes paint over
 * earlier ones.
 */
package com.rentavan.charts;

import android.graphics.Color;

/* package */class BandSeriesRenderer extends SeriesRenderer<BandSeriesStyle, BandSeries> {

    /* package */float[] highLineVertices;
    /* package */float[] lowLineVertices;
    /* package */float[] lowPointVertices;// Indexed high and low point series buffers
    /* package */float[] highPointVertices;// Indexed high and low point series buffers
    /* package */float[] selectedLowPointVertices;// Indexed selected high and low point series buffers
    /* package */float[] selectedHighPointVertices;// Indexed selected high and low point series buffers
    private float[] unusedFloatBuffer;
    private float[] unusedFloatBuffer2;
    private float[] unusedFloatBufferThree;
    /**
     * Holds one int per data point, not two like the vertex arrays, because it holds indices
     * rather than x,y pairs.
     */
    private int[] normalPointIndices;// Indexed high and low point series buffers
    /**
     * Index list passed to both the high and the low normal marker draws when any points are
     * selected.
     */
    private int[] highPointIndices;
    /**
     * Index list shared by the selected high and selected low marker draws.
     */
    private int[] selectedPointIndices;
    /* package */int normalPointCount;// Indexed selected and unselected series point counts
    /* package */int selectedPointCount;// Indexed selected and unselected series point counts
    /**
     * Fixed four-slot int array handed to every draw call of this renderer; it is created once and
     * never resized.
     */
    private final int[] indexBuffer = new int[4];

    // Note: lineWidth is the final scaled by screen density line width to use when rendering
    private float scaledLineWidth;
    /**
     * The cached style values from here down are overwritten at the start of every draw by
     * updateStyleCache, so they reflect the style of the most recent drawSeries call.
     */
    private int lineColorHigh;
    private int lineColorLow;
    private int areaColorNormal;
    private int areaColorInverted;
    private int pointColor;
    private int pointColorBelowBaseline;
    private float normalPointRadius;
    private int selectedPointColor;
    private int selectedPointColorBelowBaseline;
    private float selectedPointRadius;
    /**
     * Visibility flags read by hasNormalPoints and hasSelectedPoints; they come from the point
     * styles and do not depend on the point counts.
     */
    private boolean arePointsShown;
    private boolean areSelectedPointsShown;

    public BandSeriesRenderer(BandSeries series) {
        super(series);
    }

    /**
     * Updates the cached style data.
     */
    private void updateStyleCache(BandSeries bandSeries, double scaleFactor) {
        // While the series is selected, the selected style replaces the normal style wholesale, so
        // every cached value below comes from one style object.
        @SuppressWarnings("unchecked")
        BandSeriesStyle style = (BandSeriesStyle) (bandSeries.selected ? bandSeries.selectedStyle : bandSeries
                .style);

        // drawSeries reads seriesData.dataPoints.length for its vertex counts right after this
        // call, so this assignment has to happen before any drawing.
        seriesData = bandSeries.internalData;

        // Cache the calculated point visibilities
        arePointsShown = style.getPointStyle().arePointsShown();
        areSelectedPointsShown = style.getSelectedPointStyle().arePointsShown();

        lineColorHigh = style.getLineColorHigh();
        lineColorLow = style.getLineColorLow();
        // A hidden fill still gets its draw call but with a transparent color, so the fill pass
        // runs with the same buffers either way.
        areaColorNormal = style.isFillShown() ? style.getAreaColorNormal() : Color.TRANSPARENT;
        areaColorInverted = style.isFillShown() ? style.getAreaColorInverted() : Color.TRANSPARENT;
        // Widths and radii are style units times the scale factor; for example, a line width of 2
        // at a scale factor of 1.5 becomes 3.0.
        scaledLineWidth = style.getLineWidth() * (float) scaleFactor;

        // Hidden points also get transparent colors, but the marker passes are skipped through the
        // visibility flags anyway, so these colors only matter when points are shown.
        pointColor = style.getPointStyle().arePointsShown() ? style.getPointStyle().getColor() : Color.TRANSPARENT;
        pointColorBelowBaseline = style.getPointStyle()
                .arePointsShown() ? style.getPointStyle().getColorBelowBaseline() : Color.TRANSPARENT;
        normalPointRadius = style.getPointStyle()
                .getRadius() * (float) scaleFactor;

        // Selected markers take their colors from the selected point style, so they can differ
        // from normal markers within the same series style.
        selectedPointColor = style.getSelectedPointStyle()
                .arePointsShown() ? style.getSelectedPointStyle().getColor() : Color.TRANSPARENT;
        selectedPointColorBelowBaseline = style.getSelectedPointStyle().arePointsShown() ? style
                                                                                                          .getSelectedPointStyle()
                                                                                                          .getColorBelowBaseline()
                                                                                         : Color.TRANSPARENT;
        selectedPointRadius = style.getSelectedPointStyle().getRadius() * (float) scaleFactor;
    }

    /**
     * Whether normal points are shown and there are any to draw. Note that the point count may be zero even if
     * points appear to be visible.
     */
    private boolean hasNormalPoints() {
        // normalPointCount is never assigned in this class; it must be set by whoever fills the
        // point buffers before drawSeries runs.
        return arePointsShown && normalPointCount > 0;
    }

    /**
     * Whether selected points are shown and there are any to draw. Note that the selected point count may be zero
     * even if points appear to be visible.
     */
    private boolean hasSelectedPoints() {
        return areSelectedPointsShown && selectedPointCount > 0;
    }

    /**
     * Resizes every buffer for newLength points. Vertex arrays hold an x,y pair per point, so 100
     * points give 200 floats; index and scalar arrays hold one slot per point. An array is
     * replaced only when its length differs, so repeated calls with the same length keep the
     * arrays and their old contents. Because the check is inequality, a smaller length also
     * produces a fresh, zero-filled array.
     */
    void allocateBuffers(int newLength) {
        if (highLineVertices == null || highLineVertices.length != newLength * 2) {
            highLineVertices = new float[newLength * 2];
        }
        if (lowLineVertices == null || lowLineVertices.length != newLength * 2) {
            lowLineVertices = new float[newLength * 2];
        }
        if (unusedFloatBuffer == null || unusedFloatBuffer.length != newLength) {
            unusedFloatBuffer = new float[newLength];
        }

        if (normalPointIndices == null || normalPointIndices.length != newLength) {
            normalPointIndices = new int[newLength];
        }
        if (lowPointVertices == null || lowPointVertices.length != newLength * 2) {
            lowPointVertices = new float[newLength * 2];
        }

        if (highPointVertices == null || highPointVertices.length != newLength * 2) {
            highPointVertices = new float[newLength * 2];
        }
        if (unusedFloatBuffer2 == null || unusedFloatBuffer2.length != newLength) {
            unusedFloatBuffer2 = new float[newLength];
        }
        if (highPointIndices == null || highPointIndices.length != newLength) {
            highPointIndices = new int[newLength];
        }
        if (selectedLowPointVertices == null || selectedLowPointVertices.length != newLength * 2) {
            selectedLowPointVertices = new float[newLength * 2];
        }
        if (selectedHighPointVertices == null || selectedHighPointVertices.length != newLength * 2) {
            selectedHighPointVertices = new float[newLength * 2];
        }
        if (unusedFloatBufferThree == null || unusedFloatBufferThree.length != newLength) {
            unusedFloatBufferThree = new float[newLength];
        }
        if (selectedPointIndices == null || selectedPointIndices.length != newLength) {
            selectedPointIndices = new int[newLength];
        }

    }

    /**
     * Does nothing unless the series is drawable. It draws the fill, then the low line, then the
     * high line, then the markers, so lines lie over the fill and markers over the lines. Vertex
     * counts are given in floats, two per data point, so 5 data points pass 10.
     */
    @Override
    void drawSeries(SChartGLDrawer shaders, float[] modelViewProjMatrix, float scaleFactor) {
        if (series.isDrawable()) {
            // Must come before the draws, because it sets seriesData and every color, width and
            // radius used below.
            updateStyleCache(series, scaleFactor);

            // Every draw call below gets this id and the shared indexBuffer. The fill call gets
            // the high and low vertex buffers as its two edges and the normal and inverted area
            // colors twice each. It also gets the orientation value and one minus it, so an
            // orientation value of 0 is paired with 1, and 1 with 0.
            int seriesId = series.getSeriesId();

            // Draw the interstice. This shares the same index buffer as the highLine.
            shaders.drawFillWithVariableBaseline(seriesId,
                                                             highLineVertices,
                                                             series,
                                                             lowLineVertices,
                                                             indexBuffer,
                                                             seriesData.dataPoints.length * 2,
                                                             areaColorNormal,
                                                             areaColorInverted,
                                                             areaColorNormal,
                                                             areaColorInverted,
                                                             0,
                                                             fillRangeStart,
                                                             fillRangeEnd,
                                                             series.orientation.toInt(),
                                                             1 - series.orientation.toInt(),
                                                             modelViewProjMatrix);
            // Draw low line strip
            shaders.drawLineStrip(seriesId,
                                              lowLineVertices,
                                              series,
                                              indexBuffer,
                                              seriesData.dataPoints.length * 2,
                                              lineColorLow,
                                              lineColorLow,
                                              scaledLineWidth,
                                              baseline,
                                              linePattern,
                                              linePattern.length,
                                              series.orientation.toInt(),
                                              modelViewProjMatrix);
            // Draw high line strip
            shaders.drawLineStrip(seriesId,
                                              highLineVertices,
                                              series,
                                              indexBuffer,
                                              seriesData.dataPoints.length * 2,
                                              lineColorHigh,
                                              lineColorHigh,
                                              scaledLineWidth,
                                              baseline,
                                              linePattern,
                                              linePattern.length,
                                              series.orientation.toInt(),
                                              modelViewProjMatrix);

            // This tests the raw selected count, not hasSelectedPoints. So whenever any points are
            // selected, the normal markers come from the separate point buffers with
            // normalPointCount entries, even if selected markers are hidden.
            if (selectedPointCount > 0) {
                // Two passes, high then low, both indexed by highPointIndices and sized
                // normalPointCount * 2 floats.
                if (hasNormalPoints()) {
                    // draw normal high and low points
                    shaders.drawDataPoints(seriesId,
                                                       highPointVertices,
                                                       series,
                                                       indexBuffer,
                                                       highPointIndices,
                                                       normalPointCount * 2,
                                                       pointColorBelowBaseline,
                                                       pointColorBelowBaseline,
                                                       normalPointRadius,
                                                       baseline,
                                                       series.orientation.toInt(),
                                                       modelViewProjMatrix);

                    // Uses the same highPointIndices list as the high pass, so both passes cover
                    // the same point positions.
                    shaders.drawDataPoints(seriesId,
                                                       lowPointVertices,
                                                       series,
                                                       indexBuffer,
                                                       highPointIndices,
                                                       normalPointCount * 2,
                                                       pointColor,
                                                       pointColor,
                                                       normalPointRadius,
                                                       baseline,
                                                       series.orientation.toInt(),
                                                       modelViewProjMatrix);
                }

                // Selected markers have their own vertex buffers, index list, count and radius,
                // and they are drawn after the normal markers so they appear on top.
                if (hasSelectedPoints()) {
                    // draw selected high and low points
                    shaders.drawDataPoints(seriesId,
                                                       selectedHighPointVertices,
                                                       series,
                                                       indexBuffer,
                                                       selectedPointIndices,
                                                       selectedPointCount * 2,
                                                       selectedPointColorBelowBaseline,
                                                       selectedPointColorBelowBaseline,
                                                       selectedPointRadius,
                                                       baseline,
                                                       series.orientation.toInt(),
                                                       modelViewProjMatrix);
                    // Low counterpart of the selected high pass, sharing selectedPointIndices and
                    // selectedPointCount.
                    shaders.drawDataPoints(seriesId,
                                                       selectedLowPointVertices,
                                                       series,
                                                       indexBuffer,
                                                       selectedPointIndices,
                                                       selectedPointCount * 2,
                                                       selectedPointColor,
                                                       selectedPointColor,
                                                       selectedPointRadius,
                                                       baseline,
                                                       series.orientation.toInt(),
                                                       modelViewProjMatrix);
                }
            }
            else if (hasNormalPoints()) {
                // draw only normal points
                shaders.drawDataPoints(seriesId,
                                                   lowLineVertices,
                                                   series,
                                                   indexBuffer,
                                                   normalPointIndices,
                                                   seriesData.dataPoints.length * 2,
                                                   pointColorBelowBaseline,
                                                   pointColorBelowBaseline,
                                                   normalPointRadius,
                                                   baseline,
                                                   series.orientation.toInt(),
                                                   modelViewProjMatrix);
                // With no selected points, markers are drawn straight from the line vertex buffers
                // for every data point, using normalPointIndices. normalPointCount plays no part
                // here beyond the hasNormalPoints check.
                shaders.drawDataPoints(seriesId,
                                                   highLineVertices,
                                                   series,
                                                   indexBuffer,
                                                   normalPointIndices,
                                                   seriesData.dataPoints.length * 2,
                                                   pointColor,
                                                   pointColor,
                                                   normalPointRadius,
                                                   baseline,
                                                   series.orientation.toInt(),
                                                   modelViewProjMatrix);
            }
        }
    }


}
