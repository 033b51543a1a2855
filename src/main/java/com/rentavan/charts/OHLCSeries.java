package com.rentavan.charts;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 *<p>
 * The {@code OHLCSeries} is similar to the {@link CandlestickSeries} 
 * except that instead of body color/pattern, the {@link com.rentavan.charts.OHLCSeriesStyle
 * OHLCSeriesStyle} uses length color/pattern to specify the rising/falling colors of the 
 * {@link com.rentavan.charts.OHLCSeries OHLCSeries}.  The simplest way to specify the style is to leave the 
 * {@link com.rentavan.charts.OHLCSeries OHLCSeries} as it is by default. In this case 
 * the default {@link com.rentavan.charts.OHLCSeriesStyle OHLCSeriesStyle} is used.
 *</p>
 *<p>
 * The {@code OHLCSeries} renders its data with a horizontal orientation.
 *</p>
 *
 */
public class OHLCSeries extends BarColumnSeries {

	/**
	 * The basic constructor for the class.
	 */
    public OHLCSeries() {
        this(new OHLCDefaultStyleSource());
    }

    /**
     * The constructor to use when supplying a {@link com.rentavan.charts.OHLCStyleSource
     * OHLCStyleSource} to the class.
     */
    @SuppressWarnings("unchecked")
    OHLCSeries(OHLCStyleSource newStyleSource) {
        super(Series.Orientation.HORIZONTAL, newStyleSource);

        renderer = new OHLCSeriesRenderer(this);
        bufferBuilder = new OHLCBufferBuilder(this);
        // The normal and selected styles both start from the style source's default style.
        setStyle(newStyleSource.getDefaultStyle());
        setSelectedStyle(newStyleSource.getDefaultStyle());
        animation = SeriesAnimation.createGrowVerticalAnimation();
        selectedAnimation = SeriesAnimation.createGrowVerticalAnimation();
    }

    @Override
    SeriesStyle getSeriesStyle(StyleSelector styleSelector, int index, boolean forSelection) {
        return selectStyle(styleSelector, index, forSelection);
    }

    @Override
    double getBaseValue() {
        double baseValue;

        // While animating, interpolate between the Y axis range bounds
        if (null != animationState.value) {
            // The base value moves from the Y axis minimum to its maximum as the animation value
            // goes from 0 to 1. For example, a value of 0.25 on a 0..100 range gives 25.
            baseValue = getYAxis().range.minimum * (1.0 - animationState.value) + getYAxis().range.maximum * animationState.value;
        } else {
            baseValue = baseValueCalculator.calculateBaseValue(this);
        }
        return baseValue;
    }

    @Override
    DefaultSeriesStyle createDefaultSeriesStyle() {
        return new DefaultSeriesStyle.Horizontal();
    }

    @Override
    CartesianSeries.AxisOrientation getAxisOrientation() {
        return CartesianSeries.AxisOrientation.HORIZONTAL;
    }

    @Override
    CartesianSeries.AxisOrientation getDefaultOrientation() {
        return CartesianSeries.AxisOrientation.HORIZONTAL;
    }

    @Override
    NumberRange padRange( NumberRange range ){
        // An empty range is returned as the same object, without padding.
        if ( Range.isEmpty( range ) ){
            return range;
        }
        // Each bound is moved outward by 1% of its own magnitude rather than widened by a share of
        // the span. For example, 100..200 becomes 99..202, -100 becomes -101, and a bound of 0 stays 0.
        Double min = Double.valueOf( range.minimum - Math.abs( range.minimum ) * 0.01 );
        Double max = Double.valueOf( range.maximum + Math.abs( range.maximum ) * 0.01 );
        return new NumberRange( min, max );

    }

    /**
     * This is a helper method used internally to allow the supplied style source
     * to choose the most appropriate style for the current {@link com.rentavan.charts.DataPoint
     * DataPoint} being rendered.
     *
     * @param styleSelector the current style selector
     * @param index the index of the {@link com.rentavan.charts.DataPoint DataPoint} being 
     * rendered
     * @param forSelection if there is a 'selection style' in use or not
     * @return the appropriate {@link com.rentavan.charts.OHLCSeriesStyle OHLCSeriesStyle}
     */
    OHLCSeriesStyle selectStyle(StyleSelector<OHLCSeriesStyle> styleSelector, int index, boolean forSelection) {
        return styleSelector.styleFor(index, forSelection);
    }

    @Override
    public SeriesStyleProvider createDefaultSeriesStyleProvider() {
        return super.createDefaultSeriesStyleProvider();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setSeriesStyleProvider(SeriesStyleProvider newStyleProvider) {
        super.setSeriesStyleProvider(newStyleProvider);
    }

    @SuppressWarnings("unchecked")
    @Override
    public SeriesStyleProvider<OHLCSeriesStyle> getSeriesStyleProvider() {
        return super.getSeriesStyleProvider();
    }

    @Override
    Drawable createBarDrawable(float length) {
        // The selected style is used only while the series is selected and a selected style has
        // been set. Otherwise the default style is used.
        SeriesStyle style = (isSelected() && selectedStyle != null) ? selectedStyle : defaultStyle;
        OHLCSeriesStyle ohlcStyle = (OHLCSeriesStyle) style;

        // A hidden style produces a drawable that draws nothing.
        if (ohlcStyle.isHidden()) {
            return new NoOpDrawable();
        }

        int risingColor = ohlcStyle.getRisingColor();
        int fallingColor = ohlcStyle.getFallingColor();
        return new OHLCDrawable(risingColor, fallingColor, length);
    }
    
    @Override
    public void setBaseline(Object newBaseline) {
        // The baseline is never stored. The call only logs a warning, using the localized text
        // when a chart view is attached and fixed text when it isn't.
        View chartView = this.chartView;
        ChartLogger.warn(chartView != null ? 
        		chartView.getContext().getString(ChartResources.string.OHLCSeriesBaselineNotApplicable) :
        		"Baseline not applicable for OHLCSeries.");
    }
    
    @Override
    NumberRange calculateRange(Axis axis){
        // With auto range on, the axis display range is merged with the scaled range. Otherwise
        // the padded data range is used.
        if(axis.isAutoRange()){
            return mergeRanges((axis.getDisplayRange()), getScaledRange());
        }else{
            return padRange(getDataRange());
        }
    }
}
