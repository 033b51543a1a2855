// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// the text box the crosshair tooltip shows.
package com.rentavan.charts;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;

public class DefaultTooltipView extends TextView {
    DefaultTooltipView(Context context) {
        super(context);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);
    }

    void applyStyle(CrosshairStyle style) {
        GradientDrawable box = new GradientDrawable();
        box.setColor(style.tooltipBackgroundColor);
        box.setStroke(1, style.tooltipBorderColor);
        setBackground(box);
        setTextColor(style.tooltipTextColor);
        setTypeface(style.tooltipTypeface);
    }
}
