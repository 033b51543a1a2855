/*
 * Stores the fill, gradient, outline and stick colours, the outline and stick widths and two draw
 * flags for candlesticks. Values are set through the nested builder, whose build method refuses to
 * proceed until all eight properties are set. It then calls the private constructor, which rejects
 * null arrays. The resulting object exposes its values through package-private getters and
 * compares by content with any CandlestickStyleValues.
 */
package com.rentavan.charts;

import java.util.Arrays;

/**
 * Immutable {@link CandlestickStyleValues} implementation holding the values used for rendering.
 */
final class CandlestickStyleValuesForRendering extends CandlestickStyleValues {
    /**
     * These six arrays keep the references passed in. The getters return those same objects
     * without copying.
     */
    private final int[] colors;
    private final int[] gradientColors;
    private final int[] outlineColors;
    private final int[] stickColors;
    private final float[] outlineWidths;
    private final float[] stickWidths;
    private final boolean shouldDrawOutlines;
    private final boolean shouldDrawSticks;

    /**
     * Only the builder calls this private constructor. The checks run in parameter order, so the
     * exception names the first null array. The two boolean parameters are primitives and need no
     * check.
     */
    private CandlestickStyleValuesForRendering(int[] colors, int[] gradientColors, int[] outlineColors, int[] stickColors,
            float[] outlineWidths, float[] stickWidths, boolean shouldDrawOutlines, boolean shouldDrawSticks) {
        if (colors == null) {
            throw new NullPointerException("Null colors");
        }
        this.colors = colors;
        if (gradientColors == null) {
            throw new NullPointerException("Null gradientColors");
        }
        this.gradientColors = gradientColors;
        if (outlineColors == null) {
            throw new NullPointerException("Null outlineColors");
        }
        this.outlineColors = outlineColors;
        if (stickColors == null) {
            throw new NullPointerException("Null stickColors");
        }
        this.stickColors = stickColors;
        if (outlineWidths == null) {
            throw new NullPointerException("Null outlineWidths");
        }
        this.outlineWidths = outlineWidths;
        if (stickWidths == null) {
            throw new NullPointerException("Null stickWidths");
        }
        this.stickWidths = stickWidths;
        this.shouldDrawOutlines = shouldDrawOutlines;
        this.shouldDrawSticks = shouldDrawSticks;
    }

    /**
     * Each getter returns the stored field as is.
     */
    @Override int[] getColors() {
        return colors;
    }

    @Override int[] getGradientColors() {
        return gradientColors;
    }

    @Override int[] getOutlineColors() {
        return outlineColors;
    }

    @Override int[] getStickColors() {
        return stickColors;
    }

    @Override float[] getOutlineWidths() {
        return outlineWidths;
    }

    @Override float[] getStickWidths() {
        return stickWidths;
    }

    @Override boolean getShouldDrawOutlines() {
        return shouldDrawOutlines;
    }

    @Override boolean getShouldDrawSticks() {
        return shouldDrawSticks;
    }

    /**
     * Accepts any CandlestickStyleValues, so this instance can equal a different implementation
     * that reports the same values through its getters.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof CandlestickStyleValues) {
            CandlestickStyleValues that = (CandlestickStyleValues) o;
            // Read the fields directly when the other object is of this class
            boolean sameClass = that instanceof CandlestickStyleValuesForRendering;
            // Arrays are compared by content through Arrays.equals, and evaluation stops at the
            // first difference. Fields are read directly only when the other object is this class;
            // the two flags always come from the getters.
            if (Arrays.equals(colors, sameClass ? ((CandlestickStyleValuesForRendering) that).colors : that.getColors())
                    && Arrays.equals(gradientColors, sameClass ? ((CandlestickStyleValuesForRendering) that).gradientColors : that.getGradientColors())
                    && Arrays.equals(outlineColors, sameClass ? ((CandlestickStyleValuesForRendering) that).outlineColors : that.getOutlineColors())
                    && Arrays.equals(stickColors, sameClass ? ((CandlestickStyleValuesForRendering) that).stickColors : that.getStickColors())
                    && Arrays.equals(outlineWidths, sameClass ? ((CandlestickStyleValuesForRendering) that).outlineWidths : that.getOutlineWidths())
                    && Arrays.equals(stickWidths, sameClass ? ((CandlestickStyleValuesForRendering) that).stickWidths : that.getStickWidths())
                    && shouldDrawOutlines == that.getShouldDrawOutlines() && shouldDrawSticks == that.getShouldDrawSticks()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The running hash is multiplied by 1000003 and XORed with the next field's hash. Because
     * multiplication binds tighter, "x * 1000003 ^ y" means "(x * 1000003) ^ y". Booleans
     * contribute 1231 for true and 1237 for false. Int overflow in the products just wraps.
     */
    @Override
    public int hashCode() {
        return (((((((Arrays.hashCode(colors) ^ 1000003) * 1000003 ^ Arrays.hashCode(gradientColors)) * 1000003
                ^ Arrays.hashCode(outlineColors)) * 1000003 ^ Arrays.hashCode(stickColors)) * 1000003
                ^ Arrays.hashCode(outlineWidths)) * 1000003 ^ Arrays.hashCode(stickWidths)) * 1000003
                ^ (shouldDrawOutlines ? 1231 : 1237)) * 1000003 ^ (shouldDrawSticks ? 1231 : 1237);
    }

    /**
     * Arrays.toString prints each array's elements rather than its identity.
     */
    @Override
    public String toString() {
        return "CandlestickStyleValuesForRendering{colors=" + Arrays.toString(colors) + ", gradientColors="
                + Arrays.toString(gradientColors) + ", outlineColors=" + Arrays.toString(outlineColors) + ", stickColors="
                + Arrays.toString(stickColors) + ", outlineWidths=" + Arrays.toString(outlineWidths) + ", stickWidths="
                + Arrays.toString(stickWidths) + ", shouldDrawOutlines=" + shouldDrawOutlines + ", shouldDrawSticks="
                + shouldDrawSticks + "}";
    }

    /**
     * Builds CandlestickStyleValuesForRendering through chained setters. Each field stays null
     * until its setter is called.
     */
    static final class CandlestickStyleValuesForRenderingBuilder extends CandlestickStyleValuesBuilder {
        private int[] colors;
        private int[] gradientColors;
        private int[] outlineColors;
        private int[] stickColors;
        private float[] outlineWidths;
        private float[] stickWidths;
        /**
         * Boxed Boolean lets null mark a flag as not yet set, separate from false.
         */
        private Boolean shouldDrawOutlines;
        private Boolean shouldDrawSticks;

        /**
         * Each setter stores its argument and returns this for chaining. Passing null leaves the
         * property unset, and build then reports it.
         */
        @Override public CandlestickStyleValuesBuilder setColors(int[] colors) {
            this.colors = colors;
            return this;
        }

        @Override public CandlestickStyleValuesBuilder setGradientColors(int[] gradientColors) {
            this.gradientColors = gradientColors;
            return this;
        }

        @Override public CandlestickStyleValuesBuilder setOutlineColors(int[] colors) {
            outlineColors = colors;
            return this;
        }

        @Override public CandlestickStyleValuesBuilder setStickColors(int[] colors) {
            stickColors = colors;
            return this;
        }

        @Override public CandlestickStyleValuesBuilder setOutlineWidths(float[] widths) {
            outlineWidths = widths;
            return this;
        }

        @Override public CandlestickStyleValuesBuilder setStickWidths(float[] widths) {
            stickWidths = widths;
            return this;
        }

        @Override public CandlestickStyleValuesBuilder setShouldDrawOutlines(boolean shouldDrawOutlines) {
            this.shouldDrawOutlines = shouldDrawOutlines;
            return this;
        }

        @Override public CandlestickStyleValuesBuilder setShouldDrawSticks(boolean shouldDrawSticks) {
            this.shouldDrawSticks = shouldDrawSticks;
            return this;
        }

        /**
         * Checks all eight properties before constructing, so one exception lists every unset one.
         */
        @Override public CandlestickStyleValues build() {
            String missing = "";
            if (colors == null) {
                missing += " colors";
            }
            if (gradientColors == null) {
                missing += " gradientColors";
            }
            if (outlineColors == null) {
                missing += " outlineColors";
            }
            if (stickColors == null) {
                missing += " stickColors";
            }
            if (outlineWidths == null) {
                missing += " outlineWidths";
            }
            if (stickWidths == null) {
                missing += " stickWidths";
            }
            if (shouldDrawOutlines == null) {
                missing += " shouldDrawOutlines";
            }
            if (shouldDrawSticks == null) {
                missing += " shouldDrawSticks";
            }
            // If, for example, only colors and shouldDrawSticks were unset, the message reads
            // "Missing required properties: colors shouldDrawSticks".
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // The two Boolean fields unbox here without risk of an exception, because null was
            // rejected above.
            return new CandlestickStyleValuesForRendering(colors, gradientColors, outlineColors, stickColors, outlineWidths,
                    stickWidths, shouldDrawOutlines, shouldDrawSticks);
        }
    }
}
