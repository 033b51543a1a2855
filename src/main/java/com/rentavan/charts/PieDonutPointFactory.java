/*
 * Builds a pie or donut slice from raw data. The data index becomes x, the y number becomes the
 * slice value, and x's toString becomes the label. Protrusion comes from the selected or the
 * normal style, depending on whether that index is selected.
 */
package com.rentavan.charts;

class PieDonutPointFactory implements PointFactory {
    PieDonutPointFactory() {
    }

    public InternalDataPoint createPoint(Data<?, ?> rawData, Series<?> series, int dataIndex) {
        double xValue = (double) dataIndex;
        Number number = (Number) rawData.getY();
        // Zero is accepted but negative values throw with a localized message. A non-Number y
        // fails earlier at the cast.
        if (number.doubleValue() < 0.0d) {
            throw new IllegalArgumentException(series.chartView.getContext().getString(ChartResources.string.PieDonutSeriesYDataMustBePositive));
        }
        PieDonutSlice point = createSlice(xValue, number.doubleValue(), rawData.getX().toString());
        point.index = dataIndex;
        point.protrusion = series.selection.isPointSelected(dataIndex) ? ((PieDonutSeriesStyle) series.selectedStyle).getProtrusion() : ((PieDonutSeriesStyle) series.style).getProtrusion();
        return point;
    }

    private PieDonutSlice createSlice(double x, double value, String label) {
        PieDonutSlice slice = new PieDonutSlice(x, value);
        slice.label = label;
        return slice;
    }
}
