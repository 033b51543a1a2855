/*
 * Returns the series' selected style when the point at the index is selected and its normal style
 * otherwise; the data argument is not used.
 */
package com.rentavan.charts;

class SelectedStyleProvider<T extends SeriesStyle> implements SeriesStyleProvider<T> {
    SelectedStyleProvider() {
    }

    <U extends SelectablePoint & StyledPoint<T>> T resolveStyle(int index, U point) {
        if (point.isPointSelected(index)) {
            return (T) ((StyledPoint) point).getSelectedStyle();
        }
        return (T) ((StyledPoint) point).getStyle();
    }

    public <S extends Series<T>> T provide(Data<?, ?> data, int index, S series) {
        return resolveStyle(index, series);
    }
}
