package com.sybedor.miravik.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Round dial for a live-data widget: a 270 degree scale from the minimum to the maximum, a
 * coloured arc up to the current value and a needle. The needle moves towards the target value
 * a step per frame while layoutReady is set.
 */
public class GaugeView extends View {
    private static final float START_ANGLE = 135f;
    private static final float SWEEP = 270f;

    /**
     * False while the widget is resizing; the needle stays put until the final size is known.
     */
    public boolean layoutReady = true;

    private float minValue = 0f;
    private float maxValue = 100f;
    private float targetValue = 0f;
    private float currentValue = 0f;
    private final Paint scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public GaugeView(Context context) {
        super(context);
        scalePaint.setStyle(Paint.Style.STROKE);
        scalePaint.setColor(Color.LTGRAY);
        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setStrokeCap(Paint.Cap.ROUND);
        needlePaint.setColor(Color.WHITE);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setRange(float min, float max) {
        minValue = min;
        maxValue = max > min ? max : min + 1;
        invalidate();
    }

    public void setColor(int color) {
        valuePaint.setColor(color);
        invalidate();
    }

    /**
     * Value the needle moves to, clamped to the scale.
     */
    public void setTargetValue(float value) {
        targetValue = Math.max(minValue, Math.min(maxValue, value));
        invalidate();
    }

    /**
     * Puts the needle back at the start of the scale at once.
     */
    public void reset() {
        targetValue = minValue;
        currentValue = minValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0)
            return;
        float stroke = size / 14f;
        scalePaint.setStrokeWidth(stroke);
        valuePaint.setStrokeWidth(stroke);
        needlePaint.setStrokeWidth(stroke / 3f);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2f - stroke;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        if (layoutReady && currentValue != targetValue) {
            float step = (maxValue - minValue) / 30f;
            if (Math.abs(targetValue - currentValue) <= step)
                currentValue = targetValue;
            else
                currentValue += Math.signum(targetValue - currentValue) * step;
            postInvalidateOnAnimation();
        }

        float fraction = (currentValue - minValue) / (maxValue - minValue);
        canvas.drawArc(oval, START_ANGLE, SWEEP, false, scalePaint);
        canvas.drawArc(oval, START_ANGLE, SWEEP * fraction, false, valuePaint);
        double angle = Math.toRadians(START_ANGLE + SWEEP * fraction);
        float needle = radius * 0.8f;
        canvas.drawLine(cx, cy, cx + (float) (needle * Math.cos(angle)), cy + (float) (needle * Math.sin(angle)), needlePaint);
    }
}
