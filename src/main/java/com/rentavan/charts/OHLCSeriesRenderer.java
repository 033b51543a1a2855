/*
 * Draws an OHLC series from the points array that OHLCBufferBuilder fills through ensureCapacity,
 * combined with colours and sizes that OHLCDataBuilder rebuilds on every draw.
 */
package com.rentavan.charts;

class OHLCSeriesRenderer extends SeriesRenderer<OHLCSeriesStyle, OHLCSeries> {
    
    private final OHLCDataBuilder dataBuilder = new OHLCDataBuilder(new DefaultStyleSelector<OHLCSeriesStyle>());
    private final int orientation;
    private final int[] drawIndices = new int[2];
    float[] points;

    /**
     * {@link SeriesRenderer#SeriesRenderer(Series)}
     */
    public OHLCSeriesRenderer(OHLCSeries series) {
        super(series);
        // Orientation is read once at construction, so later changes to the series orientation are
        // not picked up.
        this.orientation = series.orientation.getGLValue();
    }

    @Override
    void draw(SChartGLDrawer drawer, float[] pointRadiuses, float scale) {
        if (series.shouldDraw()) {
            // The points array must already hold five floats per display point, because the drawer
            // receives it with the display point count.
            ArrayBundle ohlcData = dataBuilder.buildData(series, scale);
            drawer.drawOHLCPoints(series.getDrawId(),
                    points,
                    series,
                    drawIndices,
                    series.seriesData.displayPoints.length,
                    ohlcData.getIntsFirst(),
                    ohlcData.getIntsSecond(),
                    orientation,
                    series.getDrawMode(),
                    ohlcData.getFloatsFirst(),
                    ohlcData.getFloatsSecond(),
                    pointRadiuses);
        }
    }

    void ensureCapacity(int pointCount) {
        // The array is reallocated whenever its length differs from five floats per point; for
        // example, 4 points need 20 floats. A smaller count also reallocates instead of reusing
        // the larger array.
        if (points == null || points.length != pointCount * 5) {
            points = new float[pointCount * 5];
        }
    }
}
