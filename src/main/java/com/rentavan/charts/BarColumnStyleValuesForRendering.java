/*
 * Stores the arrays, gradient lists, gradient direction and two draw flags for bars and columns,
 * and is built only through the nested builder. The builder collects the properties one setter at
 * a time. Its build method checks that every one of them is set and passes them to the private
 * constructor. The constructor rejects nulls a second time. Once built, the instance hands out its
 * values through package-private getters and supports value comparison with any other
 * BarColumnGeometry through equals and hashCode.
 */
package com.rentavan.charts;

import java.util.Arrays;
import java.util.List;

/**
 * Immutable {@link BarColumnGeometry} implementation holding the values used for rendering.
 */
final class BarColumnStyleValuesForRendering extends BarColumnGeometry{
    /**
     * The array and list fields keep the references handed to the constructor, and the getters
     * return those same objects. A change a caller makes to one of these arrays is therefore seen
     * here, including by equals and hashCode.
     */
    private final int[] areaColors;
    private final int[] areaColorsBelowBaseline;
    private final int[] areaColorGradients;
    private final int[] areaColorGradientsBelowBaseline;
    private final int[] lineColors;
    private final int[] lineColorsBelowBaseline;
    private final float[] lineWidths;
    private final int[] gradientStopsCounts;
    private final List<int[]> gradientColors;
    private final List<float[]> gradientLocations;
    /**
     * Stored as given with no range check; any int value is accepted.
     */
    private final int gradientDirection;
    private final boolean shouldDrawLines;
    private final boolean shouldDrawArea;

    /**
     * Private, so only the builder's build creates instances. The null checks run in parameter
     * order, so the exception names the first null argument found. The int and boolean parameters
     * are primitives and cannot be null.
     */
    private BarColumnStyleValuesForRendering(int[] areaColors, int[] areaColorsBelowBaseline, int[] areaColorGradients,
            int[] areaColorGradientsBelowBaseline, int[] lineColors, int[] lineColorsBelowBaseline, float[] lineWidths,
            int[] gradientStopsCounts, List<int[]> gradientColors, List<float[]> gradientLocations, int gradientDirection,
            boolean shouldDrawLines, boolean shouldDrawArea) {
        if (areaColors == null) {
            throw new NullPointerException("Null areaColors");
        }
        this.areaColors = areaColors;
        if (areaColorsBelowBaseline == null) {
            throw new NullPointerException("Null areaColorsBelowBaseline");
        }
        this.areaColorsBelowBaseline = areaColorsBelowBaseline;
        if (areaColorGradients == null) {
            throw new NullPointerException("Null areaColorGradients");
        }
        this.areaColorGradients = areaColorGradients;
        if (areaColorGradientsBelowBaseline == null) {
            throw new NullPointerException("Null areaColorGradientsBelowBaseline");
        }
        this.areaColorGradientsBelowBaseline = areaColorGradientsBelowBaseline;
        if (lineColors == null) {
            throw new NullPointerException("Null lineColors");
        }
        this.lineColors = lineColors;
        if (lineColorsBelowBaseline == null) {
            throw new NullPointerException("Null lineColorsBelowBaseline");
        }
        this.lineColorsBelowBaseline = lineColorsBelowBaseline;
        if (lineWidths == null) {
            throw new NullPointerException("Null lineWidths");
        }
        this.lineWidths = lineWidths;
        if (gradientStopsCounts == null) {
            throw new NullPointerException("Null gradientStopsCounts");
        }
        this.gradientStopsCounts = gradientStopsCounts;
        if (gradientColors == null) {
            throw new NullPointerException("Null gradientColors");
        }
        this.gradientColors = gradientColors;
        if (gradientLocations == null) {
            throw new NullPointerException("Null gradientLocations");
        }
        this.gradientLocations = gradientLocations;
        this.gradientDirection = gradientDirection;
        this.shouldDrawLines = shouldDrawLines;
        this.shouldDrawArea = shouldDrawArea;
    }

    /**
     * Accepts any BarColumnGeometry, not only this class, so an instance can equal another
     * implementation that reports the same values through its getters.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof BarColumnGeometry) {
            BarColumnGeometry that = (BarColumnGeometry) o;
            // Read the fields directly when the other object is of this class
            boolean sameClass = that instanceof BarColumnStyleValuesForRendering;
            // The chain stops at the first mismatch. Arrays are compared element by element
            // through Arrays.equals, the two lists through List.equals, and the direction and
            // flags by value. Direct field access applies only to the eight arrays; the lists and
            // primitives are always read through the getters.
            if (Arrays.equals(areaColors, sameClass ? ((BarColumnStyleValuesForRendering) that).areaColors : that.getAreaColors())
                    && Arrays.equals(areaColorsBelowBaseline, sameClass ? ((BarColumnStyleValuesForRendering) that).areaColorsBelowBaseline : that.getAreaColorsBelowBaseline())
                    && Arrays.equals(areaColorGradients, sameClass ? ((BarColumnStyleValuesForRendering) that).areaColorGradients : that.getAreaColorGradients())
                    && Arrays.equals(areaColorGradientsBelowBaseline, sameClass ? ((BarColumnStyleValuesForRendering) that).areaColorGradientsBelowBaseline : that.getAreaColorGradientsBelowBaseline())
                    && Arrays.equals(lineColors, sameClass ? ((BarColumnStyleValuesForRendering) that).lineColors : that.getLineColors())
                    && Arrays.equals(lineColorsBelowBaseline, sameClass ? ((BarColumnStyleValuesForRendering) that).lineColorsBelowBaseline : that.getLineColorsBelowBaseline())
                    && Arrays.equals(lineWidths, sameClass ? ((BarColumnStyleValuesForRendering) that).lineWidths : that.getLineWidths())
                    && Arrays.equals(gradientStopsCounts, sameClass ? ((BarColumnStyleValuesForRendering) that).gradientStopsCounts : that.getGradientStopsCounts())
                    && gradientColors.equals(that.getGradientColors()) && gradientLocations.equals(that.getGradientLocations())
                    && gradientDirection == that.getGradientDirection() && shouldDrawLines == that.getShouldDrawLines()
                    && shouldDrawArea == that.getShouldDrawArea()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each step multiplies the running hash by 1000003 and XORs in the next field's hash;
     * multiplication binds tighter than XOR. For example, an empty areaColors array has
     * Arrays.hashCode 1, and 1 ^ 1000003 gives 1000002 as the starting value. The values 1231 and
     * 1237 match Boolean.hashCode for true and false. The multiplications may overflow int, which
     * only wraps the value.
     */
    @Override
    public int hashCode() {
        return ((((((((((((Arrays.hashCode(areaColors) ^ 1000003) * 1000003 ^ Arrays.hashCode(areaColorsBelowBaseline))
                * 1000003 ^ Arrays.hashCode(areaColorGradients)) * 1000003 ^ Arrays.hashCode(areaColorGradientsBelowBaseline))
                * 1000003 ^ Arrays.hashCode(lineColors)) * 1000003 ^ Arrays.hashCode(lineColorsBelowBaseline))
                * 1000003 ^ Arrays.hashCode(lineWidths)) * 1000003 ^ Arrays.hashCode(gradientStopsCounts))
                * 1000003 ^ gradientColors.hashCode()) * 1000003 ^ gradientLocations.hashCode()) * 1000003
                ^ gradientDirection) * 1000003 ^ (shouldDrawLines ? 1231 : 1237)) * 1000003 ^ (shouldDrawArea ? 1231 : 1237);
    }

    /**
     * Arrays.toString prints array contents, whereas concatenating an array directly would print
     * only its type and identity hash. The lists are printed through their own toString.
     */
    @Override
    public String toString() {
        return "BarColumnStyleValuesForRendering{areaColors=" + Arrays.toString(areaColors) + ", areaColorsBelowBaseline="
                + Arrays.toString(areaColorsBelowBaseline) + ", areaColorGradients=" + Arrays.toString(areaColorGradients)
                + ", areaColorGradientsBelowBaseline=" + Arrays.toString(areaColorGradientsBelowBaseline) + ", lineColors="
                + Arrays.toString(lineColors) + ", lineColorsBelowBaseline=" + Arrays.toString(lineColorsBelowBaseline)
                + ", lineWidths=" + Arrays.toString(lineWidths) + ", gradientStopsCounts=" + Arrays.toString(gradientStopsCounts)
                + ", gradientColors=" + gradientColors + ", gradientLocations=" + gradientLocations + ", gradientDirection="
                + gradientDirection + ", shouldDrawLines=" + shouldDrawLines + ", shouldDrawArea=" + shouldDrawArea + "}";
    }

    /**
     * The getters return the stored references directly, without copying.
     */
    @Override int[] getAreaColors() {
        return areaColors;
    }

    @Override int[] getAreaColorsBelowBaseline() {
        return areaColorsBelowBaseline;
    }

    @Override int[] getAreaColorGradients() {
        return areaColorGradients;
    }

    @Override int[] getAreaColorGradientsBelowBaseline() {
        return areaColorGradientsBelowBaseline;
    }

    @Override int[] getLineColors() {
        return lineColors;
    }

    @Override int[] getLineColorsBelowBaseline() {
        return lineColorsBelowBaseline;
    }

    @Override float[] getLineWidths() {
        return lineWidths;
    }

    @Override int[] getGradientStopsCounts() {
        return gradientStopsCounts;
    }

    @Override List<int[]> getGradientColors() {
        return gradientColors;
    }

    @Override List<float[]> getGradientLocations() {
        return gradientLocations;
    }

    @Override int getGradientDirection() {
        return gradientDirection;
    }

    @Override boolean getShouldDrawLines() {
        return shouldDrawLines;
    }

    @Override boolean getShouldDrawArea() {
        return shouldDrawArea;
    }

    /**
     * Collects properties through chained setters before build creates the immutable value. Each
     * field stays null until its setter is called.
     */
    static final class BarColumnStyleValuesForRenderingBuilder extends BarColumnGeometryEditor {
        private int[] areaColors;
        private int[] areaColorsBelowBaseline;
        private int[] areaColorGradients;
        private int[] areaColorGradientsBelowBaseline;
        private int[] lineColors;
        private int[] lineColorsBelowBaseline;
        private float[] lineWidths;
        private int[] gradientStopsCounts;
        private List<int[]> gradientColors;
        private List<float[]> gradientLocations;
        /**
         * Boxed types let null mean "never set", so build can tell an unset direction or flag
         * apart from 0 or false.
         */
        private Integer gradientDirection;
        private Boolean shouldDrawLines;
        private Boolean shouldDrawArea;

        /**
         * Each setter stores its argument and returns this so calls can be chained. Passing null
         * leaves the property unset, and build then reports it.
         */
        @Override
        public BarColumnGeometryEditor setAreaColors(int[] colors) {
            areaColors = colors;
            return this;
        }

        @Override
        public BarColumnGeometryEditor setAreaColorsBelowBaseline(int[] colors) {
            areaColorsBelowBaseline = colors;
            return this;
        }

        @Override
        public BarColumnGeometryEditor setAreaColorGradients(int[] colors) {
            areaColorGradients = colors;
            return this;
        }

        @Override
        public BarColumnGeometryEditor setAreaColorGradientsBelowBaseline(int[] colors) {
            areaColorGradientsBelowBaseline = colors;
            return this;
        }

        @Override
        public BarColumnGeometryEditor setLineWidths(float[] widths) {
            lineWidths = widths;
            return this;
        }

        @Override
        public BarColumnGeometryEditor setGradientDirection(int direction) {
            gradientDirection = direction;
            return this;
        }

        @Override
        public BarColumnGeometryEditor setGradientColors(List<int[]> colors) {
            gradientColors = colors;
            return this;
        }

        @Override
        public BarColumnGeometryEditor setGradientLocations(List<float[]> locations){
            gradientLocations = locations;
            return this;
        }

        @Override
        public BarColumnGeometryEditor setShouldDrawLines(boolean shouldDrawLines) {
            this.shouldDrawLines = shouldDrawLines;
            return this;
        }

        @Override
        public BarColumnGeometryEditor setShouldDrawArea(boolean shouldDrawArea) {
            this.shouldDrawArea = shouldDrawArea;
            return this;
        }

        @Override
        public BarColumnGeometryEditor setLineColors(int[] colors) {
            lineColors = colors;
            return this;
        }

        @Override
        public BarColumnGeometryEditor setLineColorsBelowBaseline(int[] colors) {
            lineColorsBelowBaseline = colors;
            return this;
        }

        @Override
        public BarColumnGeometryEditor setGradientStopsCounts(int[] counts) {
            gradientStopsCounts = counts;
            return this;
        }

        /**
         * All thirteen properties are checked before anything is built, so one failing call
         * reports every unset property at once.
         */
        @Override
        public BarColumnGeometry build() {
            // Each missing name is appended with a leading space to form a space-separated list.
            String missing = "";
            if (areaColors == null) {
                missing += " areaColors";
            }
            if (areaColorsBelowBaseline == null) {
                missing += " areaColorsBelowBaseline";
            }
            if (areaColorGradients == null){
                missing += " areaColorGradients";
            }
            if (areaColorGradientsBelowBaseline == null) {
                missing += " areaColorGradientsBelowBaseline";
            }
            if (lineColors == null) {
                missing += " lineColors";
            }
            if (lineColorsBelowBaseline == null) {
                missing += " lineColorsBelowBaseline";
            }
            if (lineWidths == null) {
                missing += " lineWidths";
            }
            if (gradientStopsCounts == null) {
                missing += " gradientStopsCounts";
            }
            if (gradientColors == null) {
                missing += " gradientColors";
            }
            if (gradientLocations == null) {
                missing += " gradientLocations";
            }
            if (gradientDirection == null) {
                missing += " gradientDirection";
            }
            if (shouldDrawLines == null){
                missing += " shouldDrawLines";
            }
            if (shouldDrawArea == null){
                missing += " shouldDrawArea";
            }
            // If, for example, only lineWidths and shouldDrawArea were unset, the message reads
            // "Missing required properties: lineWidths shouldDrawArea".
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // Unboxing gradientDirection, shouldDrawLines and shouldDrawArea cannot throw here,
            // because the checks above already rejected null. The builder keeps its fields after
            // build, so building again produces another instance that shares the same array and
            // list objects.
            return new BarColumnStyleValuesForRendering(areaColors, areaColorsBelowBaseline, areaColorGradients, areaColorGradientsBelowBaseline, lineColors,
                            lineColorsBelowBaseline, lineWidths, gradientStopsCounts, gradientColors, gradientLocations, gradientDirection,
                            shouldDrawLines, shouldDrawArea);
        }
    }
}
