/*
 * Validates a series by first running the wrapped validator. If the data is non-empty, it then
 * asks the series' X axis whether the first point's X value is valid. A rejected value raises
 * IllegalStateException with a localized message.
 */
package com.rentavan.charts;

class CartesianXDataValidator implements SeriesValidator {

    private final SeriesValidator delegate;

    public CartesianXDataValidator() {
        // Wraps the DEFAULT validator so its checks still run before the X check.
        this(DEFAULT);
    }

    public CartesianXDataValidator(SeriesValidator delegate) {
        this.delegate = delegate;
    }

    @Override
    public void validate(Series<?> series) {
        delegate.validate(series);
        DataAdapter<?, ?> dataAdapter = series.dataAdapter;

        //Get the first data point and check this is of the correct type.
        if(dataAdapter != null && !dataAdapter.isEmpty()) {
            ChartAxes axes = series.axes;

            if(!axes.getXAxisForSeries(series).isDataValid(series.dataAdapter.get(0).getX())) {
                throw new IllegalStateException(axes.getContext().getString(ChartResources.string.CartesianInvalidDataX));
            }
        }
    }
}
