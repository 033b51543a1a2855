/*
 * Static helpers for Android view layout: measured size plus margins, placing a view at a
 * rectangle, shrinking a rectangle by a view's margins, and scaling positions and sizes by a zoom
 * level with rounding. The margin helpers need the view's layout params to be MarginLayoutParams,
 * or the cast throws ClassCastException.
 */
package com.rentavan.charts;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

class LayoutUtils {

    static int getWidthWithMargins(View view) {
        // A null or GONE view takes no space and gives 0; an INVISIBLE view still counts.
        if (view != null && view.getVisibility() != View.GONE) {
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            return view.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
        }
        return 0;
    }

    static int getHeightWithMargins(View view) {
        if (view != null && view.getVisibility() != View.GONE) {
            ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            return view.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
        }
        return 0;
    }

    static void layoutAt(View view, Rect frame) {
        view.layout(frame.left, frame.top, frame.right, frame.bottom);
    }

    static void insetByMargins(View view, Rect frame) {
        ViewGroup.MarginLayoutParams layoutParams =
            (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Changes frame in place: margins of 4 on every side turn 0,0,100,50 into 4,4,96,46.
        frame.left += layoutParams.leftMargin;
        frame.top += layoutParams.topMargin;
        frame.right -= layoutParams.rightMargin;
        frame.bottom -= layoutParams.bottomMargin;
    }

    static void layoutToRect(View view, DoubleRect frame) {
        // Math.round on a double returns a long, hence the casts to int.
        view.layout((int) Math.round(frame.left), (int) Math.round(frame.top), 
                (int) Math.round(frame.right), (int) Math.round(frame.bottom));
    }

    static int scaledPosition(float zoomLevel, int offset, float position) {
        // Adds 0.51 and truncates: offset 10, position 3, zoom 1.5 gives 10 + 4.5 + 0.51 = 15.01,
        // cast to 15; a fraction of 0.49 or more rounds up, and the cast truncates toward zero for
        // negative sums.
        return (int) (offset + (position * zoomLevel) + 0.51f);
    }

    static int scaleToInt(float zoomLevel, float size) {
        // Same rounding as scaledPosition without an offset: size 7 at zoom 1.5 gives 10.5 + 0.51
        // = 11.01, cast to 11.
        return (int) ((size * zoomLevel) + 0.51f);
    }
}
