/*
 * A LinearLayout that scales its own drawing about its center by scaleFactor; setScaleBoth stores
 * a new factor and invalidates so the view redraws, and the default of 1 draws at normal size.
 */
package com.sybedor.miravik.adapters.carousel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout {

    private float scaleFactor = 1;

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyLinearLayout(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.scale(scaleFactor, scaleFactor, width / 2, height / 2);
        super.onDraw(canvas);
    }

    public void setScaleBoth(float scaleFactor) {
        this.scaleFactor = scaleFactor;
        this.invalidate();
    }

}
