/*
 * Fixes what all bar and column series share: a filled series kind, the bar-column layout and axis
 * type, and a new SelectedStyleProvider from each createStyleProvider call.
 */
package com.rentavan.charts;

abstract class BarColumnSeriesBase<T extends BarColumnSeriesStyle> extends SeriesDefinition<T> {

    @Override
    public FillStyleResolver getSeriesKind() {
        return FillStyleResolver.filledResolver;
    }

    @Override
    public SeriesLayoutType getSeriesLayout() {
        return SeriesLayoutType.BAR_COLUMN;
    }

    @Override
    public SeriesAxisType getSeriesAxisType() {
        return SeriesAxisType.BAR_COLUMN;
    }

    @Override
    public SeriesStyleProvider<T> createStyleProvider() {
        return new SelectedStyleProvider<T>();
    }

}
