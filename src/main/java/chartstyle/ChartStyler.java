/*
 * Mutable bag of chart display settings with public fields and chaining setters that each return
 * this. Callers may write the fields directly or chain setters. Several setters write the same
 * field color (setColors, setLabels and setTheme), so the last of these calls decides its value.
 * Some setters change other fields depending on their flags, so the order of calls matters.
 */
package chartstyle;

import android.graphics.Color;

import com.sybedor.miravik.utils.LvmLogger;

public class ChartStyler {
    /**
     * Four sizes paired by index with four default colours.
     */
    public static final float[] DEFAULT_SIZES = new float[] { 16f, 25f, 40f, 100f };
    public static final int[] DEFAULT_COLORS = new int[] {
            Color.rgb(231, 32, 43), Color.rgb(232, 111, 33),
            Color.rgb(232, 231, 33), Color.rgb(27, 202, 33) };
    public static final int DEFAULT_SHADOW_COLOR = Color.argb(100, 0, 0, 0);

    public boolean showGrid = true, showAxis = true;
    public float ringWidth = 0.03f, ringGap = 0.04f;
    public boolean showX = true, showY = true;
    public float xWidth = 0.05f, yWidth = 0.06f, zWidth = 0.005f;
    public boolean showLabels = true;
    public float strokeWidth = 0.035f, fillAlpha = 0.28f;

    public boolean shadowEnabled = false;
    // useColors is not set yet at this point, so this starts at 0
    public float shadowRadius = this.useColors ? 0.025f : 0;
    public float shadowDx = 0.0f;

    public float radius = 100;
    public float spread = 30;

    public int rows = 10, columns = 5;
    public int maxLegendRows = 2;
    public boolean useColors = true;
    public int color = DEFAULT_SHADOW_COLOR;

    /**
     * These fields start out pointing at the shared static arrays. Writing into their elements
     * changes the defaults for every instance that has not replaced them.
     */
    public float[] sizes = DEFAULT_SIZES;
    public int[] colors = DEFAULT_COLORS;

    public boolean hasLabels = false;
    public String xLabel, yLabel;
    public int labelSize, labelStyle;
    public float labelX, labelY;
    public int offsetX = 0;
    public int offsetY = 0;

    public ChartStyler() {
    }

    public ChartStyler setGrid(final int rows, final int columns) {
        this.rows = rows;
        this.columns = columns;
        return this;
    }

    public ChartStyler setOffset(final int width, final int height) {
        this.offsetX = width;
        this.offsetY = height;
        return this;
    }

    /**
     * When color is false, only useColors changes; the shadow colour, sizes and colours keep their
     * earlier values.
     */
    public ChartStyler setColors(boolean color, final int shadow,
                                 final float[] sizes, final int[] colors) {
        this.useColors = color;
        if (color == true) {
            this.color = shadow;
            this.sizes = sizes;
            this.colors = colors;
        }
        return this;
    }

    public ChartStyler setAxisLabels(final boolean x, final boolean y,
                                     final float xsize, final float ysize, final float zsize) {
        this.showX = x;
        this.showY = y;
        // A false flag forces the matching width to 0. zWidth follows the y flag:
        // setAxisLabels(true, false, 1, 2, 3) gives xWidth 1, yWidth 0 and zWidth 0.
        this.xWidth = x == true ? xsize : 0;
        this.yWidth = y == true ? ysize : 0;
        this.zWidth = y == true ? zsize : 0;
        return this;
    }

    public ChartStyler setShadow(final boolean useShadow, float radiuswidth,
                                 float offset, float spread, final float radius) {
        this.shadowEnabled = useShadow;
        // The radius becomes 0 only when both the shadow and colours are off. For example,
        // useShadow false with useColors true still stores radiuswidth, and with colours on the
        // stored radius follows setColors having been called first.
        this.shadowRadius = useShadow == false && useColors == false ? 0
                : radiuswidth;
        this.shadowDx = offset;
        this.radius = radius;
        this.spread = spread;
        return this;
    }

    public ChartStyler setMaxLegendRows(final int rows) {
        this.maxLegendRows = rows;
        return this;
    }

    /**
     * With hasLabels false, only the flag changes and the label fields keep their previous values.
     * With it true, labelColor overwrites the same color field used for the shadow colour.
     */
    public ChartStyler setLabels(boolean hasLabels, String xlabel,
                                 String ylabel, int labelTextSize, int labelType,
                                 int labelColor, float labelX, float labelY) {
        this.hasLabels = hasLabels;
        if (hasLabels == true) {
            this.xLabel = xlabel;
            this.yLabel = ylabel;
            this.labelSize = labelTextSize;
            this.labelStyle = labelType;
            this.color = labelColor;
            this.labelX = labelX;
            this.labelY = labelY;
        }
        return this;
    }

    /**
     * Hides both axes, which zeroes all three widths through setAxisLabels, resets the offset, and
     * stores theme in color, replacing any colour set earlier.
     */
    public ChartStyler setTheme(int theme) {
        LvmLogger.debugTrace("STYLER: theme " + theme);
        setAxisLabels(false, false, 0.05f, 0.06f, 0.005f);
        setOffset(0, 0);
        color = theme;
        return this;
    }

}
