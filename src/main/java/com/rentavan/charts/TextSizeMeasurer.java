/*
 * Measures text width and height in pixels for a font size and typeface, scaling the size by the
 * display's scaledDensity, and remembers the last inputs and result so a repeat call with the same
 * text, size and typeface skips measuring. text and typeface must be non-null, since equals is
 * called on them. measureMultiline reuses measureBounds and multiplies the height by the number of
 * lines.
 */
package com.rentavan.charts;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;

class TextSizeMeasurer {

    private final Paint paint;

    // Measurement cache members

    private String cachedText;
    private float cachedSize;
    private Typeface cachedTypeface;

    private float cachedX;
    private float cachedY;

    TextSizeMeasurer() {
        paint = new Paint();
    }

    // Cache the last result
    void measureBounds(PointF output, String text, float textSize,
            Typeface typeface, ChartAxes axes) {
        // Check if the values are the same as last time
        if (text.equals(this.cachedText) && textSize == this.cachedSize &&
                typeface.equals(this.cachedTypeface)) {
            // Use cached values instead of performing an expensive layout operation again.
            output.x = cachedX;
            output.y = cachedY;
            return;
        }

        Resources resources = axes.getResources();
        // textSize is taken in scaled-pixel units: size 12 at a scaledDensity of 2 gives a paint
        // size of 24 px.
        float scaledTextSize = resources.getDisplayMetrics().scaledDensity * textSize;
        paint.setTextSize(scaledTextSize);
        paint.setTypeface(typeface);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        output.x = measureWidth(text, paint);
        // Height of a single line: font metrics top is negative, so bottom minus top is the full
        // line height, rounded up.
        output.y = (float) Math.ceil(fontMetrics.bottom - fontMetrics.top);

        // Update the cache
        this.cachedText = text;
        // Stores the unscaled size so the next call compares against the caller's own value.
        this.cachedSize = textSize;
        this.cachedTypeface = typeface;
        this.cachedX = output.x;
        this.cachedY = output.y;
    }

    private float measureWidth(String text, Paint paint) {
        float maxWidth = 0.0f;
        // Width is that of the widest line: "ab\nabcd" is as wide as "abcd".
        if (text.contains("\n")) {
            String[] lines = text.split("\n");
            for (String line : lines) {
                if (paint.measureText(line) > maxWidth) {
                    maxWidth = paint.measureText(line);
                }
            }
        } else {
            maxWidth = paint.measureText(text);
        }

        // Adds 2 px before rounding up, e.g. a widest line of 37.2 gives ceil(39.2) = 40.
        return (float) Math.ceil(maxWidth + 2.0f);
    }

    private int countLines(String text) {
        if (text != null && text.length() > 0) {
            // The limit of -1 keeps trailing empty strings, so "a\n" counts as 2 lines; null or
            // empty text counts as 0, making the multiline height 0.
            return text.split("\n", -1).length;
        } else {
            return 0;
        }
    }

    void measureMultiline(PointF output, String text, float textSize,
            Typeface typeface, ChartAxes axes) {
        measureBounds(output, text, textSize, typeface, axes);
        // The cache was written inside measureBounds before this multiplication, so it keeps the
        // single-line height and a later call does not multiply twice.
        output.y = output.y * (float) countLines(text);
    }
}
