/*
 * Builds the per-point colour and size arrays for drawing an OHLC series. buildData first computes
 * one trunk size and one arm size from the series-level style and the scale factor. fillData then
 * walks the display points, looks up each point's style by its data index, and picks colours
 * through a selector chosen by the point's selection state. The four arrays are returned together
 * in an ArrayBundle.
 */
package com.rentavan.charts;

import java.util.List;

class OHLCDataBuilder {

    private final SeriesStyleSource<OHLCSeriesStyle> styleSource;

    OHLCDataBuilder(SeriesStyleSource<OHLCSeriesStyle> styleSource) {
        this.styleSource = styleSource;
    }

    ArrayBundle buildData(OHLCSeries ohlcSeries, float dPToPxVMW) {
        // The display point count sizes all four output arrays, so each array has one entry per
        // point.
        final int dpCount = ohlcSeries.seriesData.displayPoints.length;
        ArrayBundle.Builder builder = ArrayBundle.builder();
        fillData(builder, ohlcSeries, dpCount, computeSizes(ohlcSeries, dPToPxVMW));
        return builder.build();
    }

    @SuppressWarnings("PMD.AccessorMethodGeneration")
    private void fillData(ArrayBundle.Builder builder, OHLCSeries ohlcSeries, int dpCount, OHLCSizes sizes) {

        final List<? extends Data<?, ?>> dataPoints = ohlcSeries.getDataAdapter().getDataPointsForDisplay();
        final SeriesStyleProvider<OHLCSeriesStyle> styleProvider = ohlcSeries.getSeriesStyleProvider();

        int[] primaryInts = new int[dpCount];
        int[] secondaryInts = new int[dpCount];
        float[] primaryFloats = new float[dpCount];
        float[] secondaryFloats = new float[dpCount];

        for (int i = 0; i < dpCount; i++) {

            InternalDataPoint point = ohlcSeries.seriesData.displayPoints[i];
            // dataIndex links a display point back to its source entry, so it must be a valid
            // index into the adapter's display list.
            final int dataIndex = point.dataIndex;
            OHLCSeriesStyle style = styleProvider.provide(dataPoints.get(dataIndex), dataIndex, ohlcSeries);
            boolean isSelected = point.isSelected();

            // Selected and unselected points can take their two colours from different selectors.
            StyleColorSelector selector = ohlcSeries.selectorSource.getSelector(isSelected);

            primaryInts[i] = selector.getFirstColor(style);
            secondaryInts[i] = selector.getSecondColor(style);
            // Sizes are identical for every point because they come from the series-level style,
            // not from the per-point style above.
            primaryFloats[i] = sizes.trunkSize;
            secondaryFloats[i] = sizes.armSize;
        }

        builder.setIntsFirst(primaryInts).setIntsSecond(secondaryInts)
                .setFloatsFirst(primaryFloats).setFloatsSecond(secondaryFloats);
    }

    private OHLCSizes computeSizes(OHLCSeries ohlcSeries, float dPToPxVMW) {
        OHLCSeriesStyle style = styleSource.getStyle(ohlcSeries);
        TrunkSizer trunkBuilder = ohlcSeries.trunkBuilder.forTrunkWidth(style.getTrunkWidth());
        ArmSizer armBuilder = ohlcSeries.armBuilder.forArmWidth(style.getArmWidth());
        float trunkSize = trunkBuilder.getTrunkSize(style, dPToPxVMW);
        float armSize = armBuilder.getArmSize(style, dPToPxVMW);
        return new OHLCSizes(trunkSize, armSize);
    }

    /**
     * Carries the trunk and arm sizes computed once per build.
     */
    private static class OHLCSizes {

        final float trunkSize;
        final float armSize;

        public OHLCSizes(float trunkSize, float armSize) {
            this.trunkSize = trunkSize;
            this.armSize = armSize;
        }
    }

}
