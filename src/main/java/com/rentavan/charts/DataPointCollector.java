/*
 * Turns a series' data list into internal points: for each datum in list order it records its
 * selection state by original index, skips filtered items, converts the rest and passes each new
 * point to the range updater. The same list object is cleared and returned on every call, so a
 * result kept from an earlier call changes on the next one.
 */
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

class DataPointCollector implements DataPointBuilder {
    private final List<InternalDataPoint> points = new ArrayList<InternalDataPoint>();

    @Override
    public List<InternalDataPoint> buildPoints(List<? extends Data<?, ?>> data, DataPointConverter converter,
            SeriesPointBuffer pointTransformer, DataRangeUpdater indexApplier, DataPointFilter filter,
            Series<?> series) {
        // Reusing one list avoids allocating per build; the caller receives this field itself.
        points.clear();
        Object[] dataArray = data.toArray();
        for (int i = 0; i < dataArray.length; i++) {
            // Cast Object to Data subclass to avoid compiler warnings
            @SuppressWarnings("unchecked")
            Data<?, ?> datum = (Data<?, ?>) dataArray[i];


            try {
                // Save the selection state from the Data to the SeriesPointBuffer
                applySelection(datum, i, series.pointBuffer);

                // Selection is stored before filtering, so filtered data still set their selection
                // at index i; the index given to convert is also the original position, leaving
                // gaps where items were skipped.
                if (filter.isFiltered(datum, series)) {
                    continue;
                }

                // Convert from Data to buffer coordinates
                InternalDataPoint point = converter.convert(datum, series, i);
                points.add(point);

                indexApplier.update(pointTransformer, point);

            } catch (IllegalArgumentException ex) {
                // Logs with a localized prefix and rethrows, so one bad datum aborts the build and
                // points holds only the points converted before it.
                ChartLog.log(series.chart.getContext().getString(R.string.SeriesCannotAddPoint) + " "
                        + ex.getMessage());
                // Rethrow the exception
                throw ex;
            }

        }
        return points;
    }

    private void applySelection(Data<?, ?> datum, int index, SeriesPointBuffer pointBuffer) {
        // Data that are not SelectableData leave the buffer's selection at that index unchanged.
        if (datum instanceof SelectableData) {
            pointBuffer.setPointSelected(((SelectableData) datum).getSelected(), index);
        }
    }

}
