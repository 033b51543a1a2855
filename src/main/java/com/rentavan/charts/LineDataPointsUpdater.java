/*
 * Rebuilds a line series' displayed data points. The series' interpolator first transforms the
 * incoming values, then the DataPointBuilder turns them into internal points using the series'
 * axis and display state, and the result is stored back into the series data.
 */
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

class LineDataPointsUpdater implements SeriesDataUpdater {

    private final DataPointBuilder pointBuilder;

    private final List<InternalDataPoint> dataPoints = new ArrayList<InternalDataPoint>();

    LineDataPointsUpdater(DataPointBuilder pointBuilder) {
        this.pointBuilder = pointBuilder;
    }

    @Override
    public void updateDataPoints(Series<?> series, List<? extends Data<?, ?>> dataPointsForDisplay) {
        // The cast means only a LineSeries may be passed; any other series throws
        // ClassCastException.
        final DataValueInterpolator interpolator = ((LineSeries) series).getDataValueInterpolator();
        // The list is reused across calls, so clearing it first keeps an earlier update's points
        // out of the new set.
        dataPoints.clear();
        final List<? extends Data<?, ?>> finalDataPointsForDisplay = interpolateValues(interpolator, dataPointsForDisplay);
        dataPoints.addAll(pointBuilder.build(
                finalDataPointsForDisplay, series.xAxisState, series.seriesData, series.yAxisState, series.displayState, series));
        series.seriesData.setPoints(dataPoints);
    }

    private <Tx, Ty> List<? extends Data<?, ?>> interpolateValues(DataValueInterpolator<?, ?> interpolator, List<? extends Data<?, ?>> dataPointsForDisplay) {
        return interpolator.getDataValuesForDisplay(dataPointsForDisplay);
    }
}
