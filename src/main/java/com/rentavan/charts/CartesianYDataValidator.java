/*
 * Validates a series by running the wrapped validator first. If the data is non-empty, the series'
 * Y axis then checks the first point's Y value. A value the axis rejects raises
 * IllegalStateException with a localized message.
 */
package com.rentavan.charts;

class CartesianYDataValidator implements SeriesValidator {

    private final SeriesValidator delegate;

    public CartesianYDataValidator() {
        // Wraps the DEFAULT validator so its checks run before the Y check.
        this(DEFAULT);
    }

    public CartesianYDataValidator(SeriesValidator delegate) {
        this.delegate = delegate;
    }

    @Override
    public void validate(Series<?> series) {
        delegate.validate(series);
        DataAdapter<?, ?> dataAdapter = series.dataAdapter;

        // Get the first data point and check this is of the correct type
        if(dataAdapter != null && !dataAdapter.isEmpty()) {
            ChartAxes axes = series.axes;

            if(!axes.getYAxisForSeries(series).isDataValid(series.dataAdapter.get(0).getY())) {
                throw new IllegalStateException(axes.getContext().getString(ChartResources.string.CartesianInvalidDataY));
            }
        }
    }
}
