/*
 * Turns a bar or column series into a BarColumnGeometry by resolving a style for every data point
 * and collecting per-point fill, gradient, outline and shadow values into parallel arrays.
 * buildGeometry drives the steps: it sets the series-wide bar style on a fresh editor, then fills
 * the arrays and presence flags, then builds the editor. The only state held is the style selector
 * given at construction.
 */
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

class BarColumnGeometryBuilder<S extends BarColumnSeriesStyle> {

    private final SeriesStyleSource<S> styleSelector;

    <T extends BarColumnSeries<S>> BarColumnGeometry buildGeometry(T series, float screenDensity) {
        // Each call gets a new editor, so no geometry data carries over between builds.
        final BarColumnGeometry.BarColumnGeometryEditor editor = BarColumnGeometry.newEditor();
        applyBarStyle(editor, series, screenDensity);
        fillGeometryArrays(editor, series, screenDensity);
        return editor.build();
    }

    private <T extends BarColumnSeries<S>> void applyBarStyle(BarColumnGeometry.BarColumnGeometryEditor editor, T series,
            float screenDensity) {
        // Only the bar style is taken from the series-level style; per-point values come from the
        // style provider in fillGeometryArrays.
        final S barColumnStyle = styleSelector.selectStyle(series);
        editor.setBarStyle(barColumnStyle.getBarStyle());
    }

    BarColumnGeometryBuilder(SeriesStyleSource<S> styleSelector) {
        this.styleSelector = styleSelector;
    }

    private <T extends BarColumnSeries<S>> void fillGeometryArrays(BarColumnGeometry.BarColumnGeometryEditor editor,
            T series, float screenDensity) {
        // Every array is indexed like internalData.dataPoints, so entry i of each array describes
        // internal point i.
        final int geometryCount = series.internalData.dataPoints.length;
        final int[] baseStarts = new int[geometryCount];
        final int[] baseEnds = new int[geometryCount];
        final int[] heightStarts = new int[geometryCount];
        final int[] heightEnds = new int[geometryCount];
        final int[] outlineStarts = new int[geometryCount];
        final int[] outlineEnds = new int[geometryCount];
        final float[] shadowDepths = new float[geometryCount];
        final int[] fillStyles = new int[geometryCount];
        final List<int[]> gradients = new ArrayList<int[]>(geometryCount);
        final List<float[]> gradientStops = new ArrayList<float[]>(geometryCount);
        final List dataPointsForDisplay = series.getDataAdapter().getDataPointsForDisplay();
        final SeriesStyleProvider seriesStyleProvider = series.getSeriesStyleProvider();
        boolean shadowPresent = false;
        boolean outliesPresent = false;
        for (int i = 0; i < geometryCount; i++) {
            // The display datum is fetched by the point's dataIndex rather than by i, so the style
            // provider receives the datum and index at that position in the adapter's display
            // list.
            final int plottedIndex = series.internalData.dataPoints[i].dataIndex;
            final BarColumnSeriesStyle barColumnSeriesStyle = (BarColumnSeriesStyle) seriesStyleProvider
                    .provide((Data) dataPointsForDisplay.get(plottedIndex), plottedIndex, series);

            // gets all modules needed to output barColumnSeries data
            SeriesStyle.FillStyle fillStyle = barColumnSeriesStyle.getFillStyle();
            // The fill style selects the calculator and the color provider; the outline helper
            // also depends on whether the line is shown.
            BarFillStyleCalculator barFillStyleCalculator = series.fillStyleCalculators.forFillStyle(fillStyle);
            BarColumnColorProvider barColumnColorProvider = series.colorProviders.forFillStyle(fillStyle);
            FillStyle outlineStyle = series.outlineStyles
                    .forStyle(barColumnSeriesStyle.isLineShown(), fillStyle);

            baseStarts[i] = barFillStyleCalculator.getBaseStart(barColumnSeriesStyle);
            baseEnds[i] = barFillStyleCalculator.getBaseEnd(barColumnSeriesStyle);
            heightStarts[i] = barFillStyleCalculator.getHeightStart(barColumnSeriesStyle);
            heightEnds[i] = barFillStyleCalculator.getHeightEnd(barColumnSeriesStyle);
            fillStyles[i] = barColumnColorProvider.getFillStyle(barColumnSeriesStyle.gradientSettings);
            gradients.add(barColumnColorProvider.getGradient(barColumnSeriesStyle.gradientSettings));
            gradientStops.add(barColumnColorProvider.getGradientStops(barColumnSeriesStyle.gradientSettings));

            // The flag is ORed across points, so one point with a shadow is enough to set it for
            // the whole geometry.
            shadowPresent = shadowPresent || barFillStyleCalculator.hasShadow(barColumnSeriesStyle);

            outlineStarts[i] = outlineStyle.getOutlineStart(barColumnSeriesStyle);
            outlineEnds[i] = outlineStyle.getOutlineEnd(barColumnSeriesStyle);
            shadowDepths[i] = outlineStyle.getShadowDepth(barColumnSeriesStyle, screenDensity);
            outliesPresent = outliesPresent || outlineStyle.hasOutline(barColumnSeriesStyle, screenDensity);
        }

        // the fill pass also runs when only outlines are present
        shadowPresent = outliesPresent && !shadowPresent ? true : shadowPresent;
        editor.setBaseStarts(baseStarts).setBaseEnds(baseEnds).setHeightStarts(heightStarts).setHeightEnds(heightEnds)
                .setOutlineStarts(outlineStarts).setOutlineEnds(outlineEnds).setShadowDepths(shadowDepths)
                .setFillStyles(fillStyles).setGradients(gradients).setGradientStops(gradientStops)
                .setOutlinesPresent(outliesPresent).setShadowPresent(shadowPresent);
    }
}
