package com.sybedor.miravik.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.bdwidget.BDWidgetSize;
import com.sybedor.miravik.bdwidget.BDWidgetType;
import com.sybedor.miravik.gauge.GaugeView;
import com.sybedor.miravik.vehicle.BDPid;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.List;
import java.util.Locale;

/**
 * Sizing, colours and value formatting shared by the live-data widgets. The dashboard is a grid
 * six cells wide; a widget size such as 4x2 is four cells wide and two high.
 */
public abstract class BDWidgetUtils {
    private static final int GRID_COLUMNS = 6;

    /**
     * Widget palette, in carousel order; the first entry is the PID default orange.
     */
    private static final int[] COLORS = {
            Color.parseColor("#FF6F00"),
            Color.parseColor("#1E88E5"),
            Color.parseColor("#43A047"),
            Color.parseColor("#E53935"),
            Color.parseColor("#8E24AA"),
            Color.parseColor("#FDD835"),
            Color.parseColor("#00ACC1"),
            Color.parseColor("#6D4C41")
    };

    private static int colorIndex = 0;

    // Sizes a double tap cycles through, per widget type (the sizes each widget allows, small to
    // large).
    private static final BDWidgetSize[] GAUGE_SIZES = {BDWidgetSize.BDWidgetSize2x2, BDWidgetSize.BDWidgetSize3x3,
            BDWidgetSize.BDWidgetSize4x3, BDWidgetSize.BDWidgetSize4x4, BDWidgetSize.BDWidgetSize6x6};
    private static final BDWidgetSize[] DIGITAL_SIZES = {BDWidgetSize.BDWidgetSize2x1, BDWidgetSize.BDWidgetSize2x2,
            BDWidgetSize.BDWidgetSize4x1, BDWidgetSize.BDWidgetSize4x2};
    private static final BDWidgetSize[] GRAPH_SIZES = {BDWidgetSize.BDWidgetSize2x2, BDWidgetSize.BDWidgetSize4x1,
            BDWidgetSize.BDWidgetSize4x2, BDWidgetSize.BDWidgetSize6x1, BDWidgetSize.BDWidgetSize6x2};
    private static final BDWidgetSize[] TEXTUAL_SIZES = {BDWidgetSize.BDWidgetSize2x2, BDWidgetSize.BDWidgetSize4x1,
            BDWidgetSize.BDWidgetSize4x2, BDWidgetSize.BDWidgetSize4x3, BDWidgetSize.BDWidgetSize6x1};

    public static int[] getColors() {
        return COLORS;
    }

    /**
     * The next palette colour, wrapping at the end.
     */
    public static synchronized int nextColor() {
        int color = COLORS[colorIndex % COLORS.length];
        colorIndex = (colorIndex + 1) % COLORS.length;
        return color;
    }

    /**
     * Colour for a newly selected PID.
     */
    public static int pickColor() {
        return nextColor();
    }

    public static int dpToPx(int dp) {
        return Utils.dpToPx(dp);
    }

    /**
     * Factor from sp to px (density times the user's font scale).
     */
    public static float getTextScale() {
        return Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    public static boolean isPortrait() {
        return BDApplication.getAppResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Edge of one grid cell in px: the shorter screen side over the six columns.
     */
    public static int getCellSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels) / GRID_COLUMNS;
    }

    public static int getDefaultWidth(Context context) {
        return getCellSize(context);
    }

    private static int columns(BDWidgetSize size) {
        switch (size) {
            case BDWidgetSize2x1:
            case BDWidgetSize2x2:
                return 2;
            case BDWidgetSize3x3:
                return 3;
            case BDWidgetSize4x1:
            case BDWidgetSize4x2:
            case BDWidgetSize4x3:
            case BDWidgetSize4x4:
                return 4;
            case BDWidgetSize6x1:
            case BDWidgetSize6x2:
            case BDWidgetSize6x6:
                return 6;
            default:
                return 2;
        }
    }

    private static int rows(BDWidgetSize size) {
        switch (size) {
            case BDWidgetSize2x1:
            case BDWidgetSize4x1:
            case BDWidgetSize6x1:
                return 1;
            case BDWidgetSize3x3:
            case BDWidgetSize4x3:
                return 3;
            case BDWidgetSize4x4:
                return 4;
            case BDWidgetSize6x6:
                return 6;
            default:
                return 2;
        }
    }

    public static float getWidthPx(BDWidgetSize size) {
        return columns(size) * getCellSize(BDApplication.getAppContext());
    }

    public static float getHeightPx(BDWidgetSize size) {
        return rows(size) * getCellSize(BDApplication.getAppContext());
    }

    /**
     * The square a widget of this size can draw in: its shorter side, in px.
     */
    public static float getDimensionForSize(BDWidgetSize size) {
        return Math.min(getWidthPx(size), getHeightPx(size));
    }

    /**
     * The dimension of the standard 2x2 widget.
     */
    public static float getBaseDimension() {
        return getDimensionForSize(BDWidgetSize.BDWidgetSize2x2);
    }

    public static BDWidgetSize getDefaultSize(BDWidgetType type) {
        if (type == BDWidgetType.GRAPH)
            return BDWidgetSize.BDWidgetSize4x2;
        return BDWidgetSize.BDWidgetSize2x2;
    }

    private static BDWidgetSize[] sizesFor(BDWidgetType type) {
        switch (type) {
            case GAUGE:
                return GAUGE_SIZES;
            case DIGITAL:
                return DIGITAL_SIZES;
            case GRAPH:
                return GRAPH_SIZES;
            default:
                return TEXTUAL_SIZES;
        }
    }

    /**
     * The size after current in the type's cycle, wrapping to the smallest after the largest.
     */
    public static BDWidgetSize nextSize(BDWidgetSize current, BDWidgetType type) {
        BDWidgetSize[] sizes = sizesFor(type);
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i] == current)
                return sizes[(i + 1) % sizes.length];
        }
        return sizes[0];
    }

    /**
     * UNSPECIFIED for an ordinal outside the enum.
     */
    public static BDWidgetSize sizeFromOrdinal(int ordinal) {
        BDWidgetSize[] values = BDWidgetSize.values();
        if (ordinal < 0 || ordinal >= values.length)
            return BDWidgetSize.UNSPECIFIED;
        return values[ordinal];
    }

    /**
     * The display type a BDPid stores (0 graph, 1 gauge, 2 digital, 3 text); other values give
     * the digital readout.
     */
    public static BDWidgetType typeFromOrdinal(int ordinal) {
        BDWidgetType[] values = BDWidgetType.values();
        if (ordinal < 0 || ordinal >= values.length)
            return BDWidgetType.DIGITAL;
        return values[ordinal];
    }

    /**
     * Stores each PID's index in the list as its position for the current orientation.
     */
    public static void savePositions(List<BDPid> pids) {
        boolean orientation = BDApplication.isOrientationMatching();
        for (int i = 0; i < pids.size(); i++) {
            pids.get(i).setPosition(i, orientation);
        }
    }

    /**
     * The PID value in the units in use (imperial or psi when chosen), "N/A" without a value.
     */
    public static String formatValue(BDPid pid) {
        String text = pid.printFormattedData();
        if (text == null || text.equals("N/A"))
            return "N/A";
        if (pid.isTextOnly() || !pid.supportsImperial() || pid.isMetricInUse())
            return text;
        if (pid.isPsiInUse())
            return UnitConverter.formatNumber(UnitConverter.kpaToPsi(pid.getDValue()), pid.getDecimalPlacesPsi());
        return UnitConverter.formatNumber(UnitConverter.toImperial(pid.getImperialUnits(), pid.getUnitsString(), pid.getDValue()),
                pid.getDecimalPlacesImperial());
    }

    /**
     * Elapsed milliseconds as m:ss, or h:mm:ss when withHours is set or an hour has passed.
     */
    public static String formatElapsedTime(long millis, boolean withHours) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (withHours || hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    public static String formatTime(double millis, boolean withHours) {
        return formatElapsedTime((long) millis, withHours);
    }

    /**
     * Largest text size in sp, from startSize clamped to min..max, at which the view's text fits
     * the width in px.
     */
    public static float fitTextSize(int startSize, int widthPx, TextView view, int minSize, int maxSize) {
        float size = Math.max(minSize, Math.min(maxSize, startSize));
        CharSequence text = view.getText();
        if (text == null || text.length() == 0)
            return size;
        TextPaint paint = new TextPaint(view.getPaint());
        float scale = getTextScale();
        paint.setTextSize(size * scale);
        while (size > minSize && paint.measureText(text.toString()) > widthPx) {
            size -= 1;
            paint.setTextSize(size * scale);
        }
        return size;
    }

    /**
     * A dial for the PID: its custom range in the units in use, in the PID colour.
     */
    public static GaugeView createGauge(Context context, BDPid pid) {
        double min = pid.getCustomMinValue();
        double max = pid.getCustomMaxValue();
        if (pid.supportsImperial() && !pid.isMetricInUse() && pid.isPsiInUse()) {
            min = UnitConverter.kpaToPsi(min);
            max = UnitConverter.kpaToPsi(max);
        } else if (pid.supportsImperial() && !pid.isMetricInUse()) {
            min = UnitConverter.toImperial(pid.getImperialUnits(), pid.getUnitsString(), min);
            max = UnitConverter.toImperial(pid.getImperialUnits(), pid.getUnitsString(), max);
        }
        GaugeView gauge = new GaugeView(context);
        gauge.setRange((float) min, (float) max);
        gauge.setColor(pid.getColor());
        return gauge;
    }

    /**
     * Chart axis labels: x values in milliseconds shown as elapsed m:ss.
     */
    public static class BDTimeFormatter extends Format {
        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            return toAppendTo.append(formatTime(((Number) obj).doubleValue(), false));
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            return null;
        }
    }
}
