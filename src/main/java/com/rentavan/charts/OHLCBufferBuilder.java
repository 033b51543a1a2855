/*
 * Packs each OHLC display point into the renderer's points array as five floats and sets the
 * point's screenY to the midpoint of its high and low values.
 */
package com.rentavan.charts;

/**
 * Provides the range for the {@link OHLCSeries}.
 */
class OHLCBufferBuilder extends RangeCalculator {

    /**
     * {@link RangeCalculator#RangeCalculator(boolean, Series)}.
     */
    OHLCBufferBuilder(OHLCSeries series) {
        super(false, series);
    }

    @Override
    void fillBuffer() {
        OHLCSeriesRenderer renderer = (OHLCSeriesRenderer)series.renderer;
        // The array is sized to exactly five floats per display point, so the loop fills it
        // completely.
        renderer.ensureCapacity(series.seriesData.displayPoints.length);

        float[] points = renderer.points;

        int index = 0;
        for (int i = 0; i < series.seriesData.displayPoints.length; i++) {
            InternalDataPoint point = series.seriesData.displayPoints[i];
            points[index] = (float)point.screenX;
            // Only x is a screen coordinate; high, open, close and low are written as raw values
            // in that order. All four keys must be present, or get returns null and the unboxing
            // throws.
            points[index + 1] = point.values.get("High").floatValue();
            points[index + 2] = point.values.get("Open").floatValue();
            points[index + 3] = point.values.get("Close").floatValue();
            points[index + 4] = point.values.get("Low").floatValue();
            // For example, High 10 and Low 6 give a screenY of 8.
            point.screenY = (point.values.get("High").doubleValue() + point.values.get("Low").floatValue()) / 2;
            index += 5;
        }
    }
}
