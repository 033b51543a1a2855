/*
 * Supplies marker colors and sizes from a PointStyle. NORMAL reads the regular colors,
 * BELOW_BASELINE reads the below-baseline colors, and EMPTY reports nothing to draw. Sizes are
 * diameters: radius times the scaling factor times two. A layer counts as present only with a
 * non-zero color and a positive size.
 */
package com.rentavan.charts;

interface PointMetrics {
    public static final PointMetrics BELOW_BASELINE = new PointMetrics() {
        public int getFillColor(PointStyle style) {
            return style.getColorBelowBaseline();
        }

        public int getInnerFillColor(PointStyle style) {
            return style.getInnerColorBelowBaseline();
        }

        public float getOuterSize(PointStyle style, float scalingFactor) {
            // Radius 4 at scaling 1.5 gives a diameter of 12.
            return (style.getRadius() * scalingFactor) * 2.0f;
        }

        public float getInnerSize(PointStyle style, float scalingFactor) {
            return (style.getInnerRadius() * scalingFactor) * 2.0f;
        }

        public boolean hasOuter(PointStyle style, float scalingFactor) {
            // A zero color means no fill, even when the size is positive.
            return getFillColor(style) != 0 && getOuterSize(style, scalingFactor) > 0.0f;
        }

        public boolean hasInner(PointStyle style, float scalingFactor) {
            return getInnerFillColor(style) != 0 && getInnerSize(style, scalingFactor) > 0.0f;
        }
    };
    /**
     * None of these methods touches the style, so they return zero or false whatever style is
     * passed.
     */
    public static final PointMetrics EMPTY = new PointMetrics() {
        public int getFillColor(PointStyle style) {
            return 0;
        }

        public int getInnerFillColor(PointStyle style) {
            return 0;
        }

        public float getOuterSize(PointStyle style, float scalingFactor) {
            return 0.0f;
        }

        public float getInnerSize(PointStyle style, float scalingFactor) {
            return 0.0f;
        }

        public boolean hasOuter(PointStyle style, float scalingFactor) {
            return false;
        }

        public boolean hasInner(PointStyle style, float scalingFactor) {
            return false;
        }
    };
    /**
     * This uses the same size formula as BELOW_BASELINE; only the color getters differ.
     */
    public static final PointMetrics NORMAL = new PointMetrics() {
        public int getFillColor(PointStyle style) {
            return style.getColor();
        }

        public int getInnerFillColor(PointStyle style) {
            return style.getInnerColor();
        }

        public float getOuterSize(PointStyle style, float scalingFactor) {
            return (style.getRadius() * scalingFactor) * 2.0f;
        }

        public float getInnerSize(PointStyle style, float scalingFactor) {
            return (style.getInnerRadius() * scalingFactor) * 2.0f;
        }

        public boolean hasOuter(PointStyle style, float scalingFactor) {
            return getFillColor(style) != 0 && getOuterSize(style, scalingFactor) > 0.0f;
        }

        public boolean hasInner(PointStyle style, float scalingFactor) {
            // The inner check does not depend on the outer one, so an inner dot can be drawn
            // without an outer ring.
            return getInnerFillColor(style) != 0 && getInnerSize(style, scalingFactor) > 0.0f;
        }
    };

    float getInnerSize(PointStyle pointStyle, float scalingFactor);

    int getFillColor(PointStyle pointStyle);

    int getInnerFillColor(PointStyle pointStyle);

    float getOuterSize(PointStyle pointStyle, float scalingFactor);

    boolean hasInner(PointStyle pointStyle, float scalingFactor);

    boolean hasOuter(PointStyle pointStyle, float scalingFactor);
}
