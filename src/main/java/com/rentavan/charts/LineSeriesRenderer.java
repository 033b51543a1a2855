/*
 * Draws a line series from two LineBuffers it shares with the builder that fills them. Each draw
 * first takes references from the buffers: the baseline, marker points and indices from the
 * primary buffer, and the line points, widths and count from the secondary one. It then resolves a
 * draw style and draws the fill, the line and the markers in that order. The arrays are
 * referenced, not copied, so the builder must have filled the buffers before draw runs.
 */
package com.rentavan.charts;

class LineSeriesRenderer extends SeriesRenderer<LineSeriesStyle, LineSeries> {

    private final PathCache pathCache = new PathCache(new DefaultStyleSelector<>());

    private final LineSeriesBuilder.LineBuffer primaryBuffer;
    private final LineSeriesBuilder.LineBuffer secondaryBuffer;
    /**
     * A single four-element array handed to every drawer call this renderer makes.
     */
    private final int[] drawIndices = new int[4];

    /**
     * References taken by copyBuffers at the start of each draw; they are null until the first
     * draw.
     */
    private int pointCount;
    private float[] linePoints;
    private float[] lineWidths;
    private float[] markerPoints;
    private int[] indices;

    LineSeriesRenderer(LineSeries series, LineSeriesBuilder.LineBuffer primaryBuffer, LineSeriesBuilder.LineBuffer secondaryBuffer) {
        super(series);
        this.primaryBuffer = primaryBuffer;
        this.secondaryBuffer = secondaryBuffer;
    }

    @Override
    void draw(SChartGLDrawer drawer, float[] pointRadiuses, float scale) {
        if (series.shouldDraw()) {
            // This must run first, because getDrawStyle reads the baseline it assigns and every
            // draw call reads the arrays it assigns.
            copyBuffers(primaryBuffer, secondaryBuffer);
            final LineDrawStyle drawStyle = pathCache.getDrawStyle(series, scale, baseline);
            
            // This runs before drawMarkers, which reads the series' displayPoints.
            pushDataPoints();
            
            drawFill(drawer, pointCount, drawStyle);
            drawLine(drawer, pointCount, drawStyle);
            drawMarkers(drawer, drawStyle);
        }
    }

    private void pushDataPoints() {
        if (series.hasExtraPoints()) {
            ((LineSeries) series).seriesData.appendPoints(((LineSeries) series).extraPoints);
        }
    }

    private void copyBuffers(LineSeriesBuilder.LineBuffer primary, LineSeriesBuilder.LineBuffer secondary) {
        baseline = primary.baseline;
        // This counts floats, not points: the builder advances pointIndex by two per point, so
        // three emitted points give 6.
        pointCount = secondary.pointCount;
        linePoints = secondary.points;
        lineWidths = secondary.widths;
        markerPoints = primary.points;
        indices = primary.indices;
    }

    private void drawLine(SChartGLDrawer drawer, int pointCount, LineDrawStyle drawStyle) {
        if (drawStyle.isLineShown()) {
            drawer.drawLineStrip(series.getDrawId(), linePoints, series,
                    drawIndices, pointCount, drawStyle.getLineColor(), drawStyle.getLineColorBelowBaseline(),
                    drawStyle.getLineWidth(), baseline,
                    drawStyle.getDashPattern(), drawStyle.getDashPattern().length,
                    ((LineSeries) series).orientation.getGLValue(), drawContext);
        }
    }

    private void drawFill(SChartGLDrawer drawer, int pointCount, LineDrawStyle drawStyle) {
        if (drawStyle.isFillShown()) {
            // A series stacked on a previous series fills down to a varying lower edge taken from
            // lineWidths. A series with no previous series fills down to the constant baseline.
            if (series.hasPreviousSeries()) {
                drawer.drawFillWithVariableBaseline(
                        series.getDrawId(),
                        linePoints, series, lineWidths,
                        drawIndices, pointCount,
                        drawStyle.getFillColor(), drawStyle.getFillGradientColor(),
                        drawStyle.getFillColorBelowBaseline(), drawStyle.getFillGradientColorBelowBaseline(),
                        drawStyle.getAreaLineWidth(),
                        drawStyle.getAreaLineColor(), drawStyle.getAreaLineColorBelowBaseline(),
                        ((LineSeries) series).orientation.getGLValue(), drawStyle.getFillStyleCode(), drawContext);
            } else {
                drawer.drawFillWithConstantBaseline(
                        series.getDrawId(),
                        linePoints, series, drawIndices, pointCount,
                        drawStyle.getFillColor(), drawStyle.getFillGradientColor(),
                        drawStyle.getFillColorBelowBaseline(), drawStyle.getFillGradientColorBelowBaseline(),
                        baseline, drawStyle.getAreaLineWidth(),
                        drawStyle.getAreaLineColor(), drawStyle.getAreaLineColorBelowBaseline(),
                        ((LineSeries) series).orientation.getGLValue(), drawStyle.getFillStyleCode(), drawContext);
            }
        }
    }

    private void drawMarkers(SChartGLDrawer drawer, LineDrawStyle drawStyle) {

        // markerPoints is the primary buffer's array, so it must hold at least two floats per
        // display point; for example, 3 display points write 6 floats, and markerFloatsCount is 6.
        final int markerCount = ((LineSeries) series).seriesData.displayPoints.length;
        final int markerFloatsCount = markerCount * 2;

        // Rewrites markerPoints from each point's current screen coordinates, overwriting what the
        // builder copied. This happens even when neither marker layer is shown.
        for (int i = 0; i < markerCount; i++) {
            final InternalDataPoint point = ((LineSeries) series).seriesData.displayPoints[i];
            markerPoints[i * 2] = (float) point.screenX;
            markerPoints[i * 2 + 1] = (float) point.screenY;
        }

        if (drawStyle.arePointsShown()) {

            drawer.drawDataPoints(series.getDrawId(),
                    markerPoints, series,
                    drawStyle.getPointColor(), drawStyle.getPointRadius(),
                    indices, markerFloatsCount, drawContext, drawIndices);
        }

        // Inner points reuse the same positions, indices and float count with their own colour and
        // radius. They are issued after the outer points.
        if (drawStyle.areInnerPointsShown()) {

            drawer.drawDataPoints(series.getDrawId(),
                    markerPoints, series,
                    drawStyle.getInnerPointColor(), drawStyle.getInnerPointRadius(),
                    indices, markerFloatsCount, drawContext, drawIndices);
        }
    }

}
