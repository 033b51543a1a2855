/*
 * Maps a fill-enabled flag and a series fill style to a FillMode through two shared
 * implementations: filledResolver looks only at the flag, while styleResolver also tells the
 * styles apart.
 */
package com.rentavan.charts;

interface FillStyleResolver {

    public FillMode resolve(boolean fillEnabled, SeriesStyle.FillStyle fillStyle);

    static FillStyleResolver filledResolver = new FillStyleResolver() {

        @Override
        public FillMode resolve(boolean fillEnabled, SeriesStyle.FillStyle fillStyle) {
            return fillEnabled ? FillMode.FILLED : FillMode.EMPTY;
        }
    };

    static FillStyleResolver styleResolver = new FillStyleResolver() {

        @Override
        public FillMode resolve(boolean fillEnabled, SeriesStyle.FillStyle fillStyle) {
            // A disabled fill wins before the style is consulted, so a null style is never
            // switched on when fill is off.
            if (!fillEnabled) {
                return FillMode.EMPTY;
            }
            // GRADIENT and FLAT both give GRADIENT_FILL, and a null fillStyle here throws
            // NullPointerException.
            switch (fillStyle) {
                case GRADIENT:
                case FLAT:
                    return FillMode.GRADIENT_FILL;
                case NONE:
                    return FillMode.NO_FILL;
                default:
                    throw new IllegalArgumentException("Unrecognized FillStyle.");
            }
        }
    };

}
