/*
 * Runs the delegate's checks first, then rejects a series whose adapter's first item is not
 * MultiValueData by throwing IllegalStateException with a localized message. Only the first item
 * is checked, and a null or empty adapter passes this step.
 */
package com.rentavan.charts;

class CartesianSeriesValidator implements SeriesValidator {

    private final SeriesValidator delegate;

    public CartesianSeriesValidator() {
        this(SeriesValidator.DEFAULT);
    }

    public CartesianSeriesValidator(SeriesValidator delegate) {
        this.delegate = delegate;
    }

    @Override
    public void validate(Series<?> series) {
        delegate.validate(series);
        DataAdapter<?, ?> dataAdapter = series.dataAdapter;
        if (dataAdapter != null &&
                !dataAdapter.isEmpty() &&
                !(series.dataAdapter.get(0) instanceof MultiValueData)) {
            throw new IllegalStateException(series.chart.getContext()
                    .getString(R.string.CartesianNeedMultiValueData));
        }
    }
}
