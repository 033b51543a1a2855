package com.rentavan.charts;

class PieDonutDataValidator implements SeriesValidator {

    @Override
    public void validate(Series<?> series) {
        DataAdapter<?, ?> dataAdapter = series.dataAdapter;

        //Get the first data point and check this is of the correct type.
        if(dataAdapter != null && !dataAdapter.isEmpty()) {

            // Only the first point is checked. A null Y fails, because instanceof is false for
            // null.
            if(!(series.dataAdapter.get(0).getY() instanceof Number)) {
                throw new IllegalStateException(series.axes.getContext().getString(ChartResources.string.PieDonutSeriesInvalidData));
            }
        }
    }
}
