// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// the view that holds and draws a ShinobiChart with a plain Canvas (series lines and fills, axes,
// legend, crosshair) and turns touches into panning, zooming, crosshair tracking and gesture calls.
package com.rentavan.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ChartView extends FrameLayout {
    private static final long FRAME_MS = 16;

    private final ShinobiChart chart;
    private final DefaultTooltipView tooltipView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final NearestPointFinder nearestPointFinder = new NearestPointFinder();
    private final List<Series<?>> animating = new ArrayList<>();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final float density;
    private boolean paused;
    private boolean tracking;
    private boolean swiping;
    private boolean flung;
    private boolean scaling;
    private long lastFrame;
    private float momentumX;
    private float momentumY;

    public ChartView(Context context) {
        this(context, null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        tooltipView = new DefaultTooltipView(context);
        tooltipView.setVisibility(View.GONE);
        addView(tooltipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        chart = new ShinobiChart(this, new Tooltip(tooltipView));
        gestureDetector = new GestureDetector(context, new Gestures());
        scaleDetector = new ScaleGestureDetector(context, new Pinches());
    }

    public ShinobiChart getShinobiChart() {
        return chart;
    }

    /** Stops redrawing (and running animations) until onResume. */
    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        if (!animating.isEmpty()) {
            scheduleFrame();
        }
        redraw();
    }

    void redraw() {
        if (!paused) {
            layoutPlotArea(getWidth(), getHeight());
            postInvalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutPlotArea(right - left, bottom - top);
        if (chart.internalLayoutListener != null) {
            chart.internalLayoutListener.onInternalLayout(chart);
        }
    }

    // ---------------------------------------------------------------- layout

    private float labelTextSize(TickStyle tickStyle) {
        return tickStyle.labelTextSize * getResources().getDisplayMetrics().scaledDensity;
    }

    private float labelWidth(Axis<?, ?> axis) {
        TickStyle ticks = axis.style.tickStyle;
        if (!ticks.labelsShown) {
            return 0;
        }
        textPaint.setTextSize(labelTextSize(ticks));
        textPaint.setTypeface(ticks.labelTypeface);
        float width = 0;
        for (double value : axis.majorTickValues()) {
            width = Math.max(width, textPaint.measureText(axis.formatLabel(value)));
        }
        return width > 0 ? width + 6 * density : 0;
    }

    private void layoutPlotArea(int width, int height) {
        float gap = 4 * density;
        float left = gap;
        float right = gap;
        float bottom = gap;
        List<Axis<?, ?>> yAxes = chart.getAllYAxes();
        for (int i = 0; i < yAxes.size(); i++) {
            if (i == 0) {
                left += labelWidth(yAxes.get(i));
            } else {
                right += labelWidth(yAxes.get(i));
            }
        }
        Axis<?, ?> x = chart.getXAxis();
        if (x != null && x.style.tickStyle.labelsShown) {
            textPaint.setTextSize(labelTextSize(x.style.tickStyle));
            bottom += textPaint.getFontSpacing() + 2 * density;
        }
        chart.plotArea.set((int) left, (int) gap, Math.max((int) left, (int) (width - right)),
                Math.max((int) gap, (int) (height - bottom)));
    }

    // ---------------------------------------------------------------- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ChartStyle style = chart.getStyle();
        canvas.drawColor(style.backgroundColor);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(style.canvasBackgroundColor);
        canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom(), paint);
        Rect plot = chart.plotArea;
        paint.setColor(style.plotAreaBackgroundColor);
        canvas.drawRect(plot, paint);

        canvas.save();
        canvas.clipRect(plot);
        // Only line series are drawn in this stub; series of any other kind are skipped without
        // error, unlike ShinobiCharts, which also renders column, bar, pie and other series types.
        for (Series<?> s : chart.getSeries()) {
            if (s instanceof LineSeries) {
                drawLineSeries(canvas, (LineSeries) s);
            }
        }
        canvas.restore();

        List<Axis<?, ?>> yAxes = chart.getAllYAxes();
        float rightEdge = plot.right;
        for (int i = 0; i < yAxes.size(); i++) {
            Axis<?, ?> y = yAxes.get(i);
            float at = i == 0 ? plot.left : rightEdge;
            drawAxis(canvas, y, at, i == 0);
            if (i > 0) {
                rightEdge += labelWidth(y);
            }
        }
        Axis<?, ?> x = chart.getXAxis();
        if (x != null) {
            drawAxis(canvas, x, plot.bottom, true);
        }
        drawLegend(canvas);
        drawCrosshair(canvas);
    }

    private void drawLineSeries(Canvas canvas, LineSeries series) {
        Axis<?, ?> x = series.getXAxis();
        Axis<?, ?> y = series.getYAxis();
        List<InternalDataPoint> points = series.points();
        if (x == null || y == null || points.isEmpty()) {
            return;
        }
        LineSeriesStyle style = series.getStyle();
        Rect plot = chart.plotArea;
        double base = Math.max(y.displayedRange.minimum, Math.min(0, y.displayedRange.maximum));
        float fraction = series.animationFraction();
        float basePx = y.pixelFor(base);
        Path line = new Path();
        for (int i = 0; i < points.size(); i++) {
            InternalDataPoint p = points.get(i);
            float px = x.pixelFor(p.xValue);
            float py = y.pixelFor(base + (p.yValue - base) * fraction);
            if (i == 0) {
                line.moveTo(px, py);
            } else {
                line.lineTo(px, py);
            }
        }
        boolean filled = style.fillStyle != SeriesStyle.FillStyle.NONE;
        if (filled) {
            Path area = new Path(line);
            area.lineTo(x.pixelFor(points.get(points.size() - 1).xValue), basePx);
            area.lineTo(x.pixelFor(points.get(0).xValue), basePx);
            area.close();
            boolean gradient = style.fillStyle == SeriesStyle.FillStyle.GRADIENT;
            paint.setStyle(Paint.Style.FILL);
            canvas.save();
            canvas.clipRect(plot.left, plot.top, plot.right, basePx);
            fillArea(canvas, area, gradient, style.areaColor, style.areaColorGradient, plot.top, basePx);
            canvas.restore();
            canvas.save();
            canvas.clipRect(plot.left, basePx, plot.right, plot.bottom);
            fillArea(canvas, area, gradient, style.areaColorBelowBaseline, style.areaColorGradientBelowBaseline,
                    plot.bottom, basePx);
            canvas.restore();
        }
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(filled ? style.areaLineColor : style.lineColor);
        paint.setStrokeWidth((filled ? style.areaLineWidth : style.lineWidth) * density);
        canvas.drawPath(line, paint);
    }

    /** The colour is strongest away from the baseline and fades to the gradient colour at it. */
    private void fillArea(Canvas canvas, Path area, boolean gradient, int color, int gradientColor, float far,
            float basePx) {
        if (gradient && far != basePx) {
            paint.setShader(new LinearGradient(0, far, 0, basePx, color, gradientColor, Shader.TileMode.CLAMP));
        } else {
            paint.setShader(null);
            paint.setColor(color);
        }
        canvas.drawPath(area, paint);
        paint.setShader(null);
    }

    private void drawAxis(Canvas canvas, Axis<?, ?> axis, float at, boolean leftOrBottom) {
        Rect plot = chart.plotArea;
        AxisStyle style = axis.style;
        TickStyle ticks = style.tickStyle;
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(style.lineColor);
        if (axis.horizontal) {
            canvas.drawLine(plot.left, at, plot.right, at, paint);
        } else {
            canvas.drawLine(at, plot.top, at, plot.bottom, paint);
        }
        float tick = 4 * density;
        textPaint.setTextSize(labelTextSize(ticks));
        textPaint.setTypeface(ticks.labelTypeface);
        textPaint.setColor(ticks.labelColor);
        textPaint.setShadowLayer(ticks.labelTextShadowColor != 0 ? density : 0, density, density,
                ticks.labelTextShadowColor);
        paint.setColor(ticks.lineColor);
        // Only major ticks and their labels are drawn in this stub; minor ticks and gridlines,
        // which ShinobiCharts can also show, never appear.
        for (double value : axis.majorTickValues()) {
            float pos = axis.pixelFor(value);
            String label = ticks.labelsShown ? axis.formatLabel(value) : null;
            if (axis.horizontal) {
                if (ticks.majorTicksShown) {
                    canvas.drawLine(pos, at, pos, at - tick, paint);
                }
                if (label != null) {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(label, pos, at + textPaint.getFontSpacing(), textPaint);
                }
            } else {
                if (ticks.majorTicksShown) {
                    canvas.drawLine(at, pos, leftOrBottom ? at + tick : at - tick, pos, paint);
                }
                if (label != null) {
                    textPaint.setTextAlign(leftOrBottom ? Paint.Align.RIGHT : Paint.Align.LEFT);
                    float labelAt = leftOrBottom ? at - 3 * density : at + 3 * density;
                    canvas.drawText(label, labelAt, pos + textPaint.getTextSize() / 3, textPaint);
                }
            }
        }
        textPaint.clearShadowLayer();
    }

    private void drawLegend(Canvas canvas) {
        Legend legend = chart.getLegend();
        if (legend.visibility != View.VISIBLE) {
            return;
        }
        List<LineSeries> entries = new ArrayList<>();
        for (Series<?> s : chart.getSeries()) {
            // The legend in this stub lists only line series that have a non-empty title, unlike
            // ShinobiCharts, whose legend also shows entries for its other series types.
            if (s instanceof LineSeries && s.getTitle() != null && !s.getTitle().isEmpty()) {
                entries.add((LineSeries) s);
            }
        }
        if (entries.isEmpty()) {
            return;
        }
        LegendStyle style = legend.style;
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTypeface(null);
        textPaint.setTextAlign(Paint.Align.LEFT);
        float pad = style.padding * density;
        float swatch = 12 * density;
        float rowHeight = Math.max(swatch, textPaint.getFontSpacing());
        int perRow = legend.maxSeriesPerRow <= 0 ? entries.size() : legend.maxSeriesPerRow;
        int rows = (entries.size() + perRow - 1) / perRow;
        float[] rowWidths = new float[rows];
        for (int i = 0; i < entries.size(); i++) {
            rowWidths[i / perRow] += swatch + 4 * density + textPaint.measureText(entries.get(i).getTitle())
                    + 8 * density;
        }
        float boxWidth = 0;
        for (float w : rowWidths) {
            boxWidth = Math.max(boxWidth, w);
        }
        boxWidth += 2 * pad;
        float boxHeight = rows * rowHeight + 2 * pad;
        Rect area = legend.placement == Legend.Placement.INSIDE_PLOT_AREA ? chart.plotArea
                : new Rect(0, 0, getWidth(), getHeight());
        String name = legend.position.name();
        float left = name.endsWith("LEFT") ? area.left
                : name.endsWith("RIGHT") ? area.right - boxWidth : area.centerX() - boxWidth / 2;
        float top = name.startsWith("TOP") ? area.top
                : name.startsWith("BOTTOM") ? area.bottom - boxHeight : area.centerY() - boxHeight / 2;
        RectF box = new RectF(left, top, left + boxWidth, top + boxHeight);
        float radius = style.cornerRadius * density;
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(style.backgroundColor);
        canvas.drawRoundRect(box, radius, radius, paint);
        if (style.borderWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(style.borderWidth * density);
            paint.setColor(style.borderColor);
            canvas.drawRoundRect(box, radius, radius, paint);
        }
        textPaint.setColor(style.titleTextColor);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < entries.size(); i++) {
            LineSeries s = entries.get(i);
            int row = i / perRow;
            if (i % perRow == 0) {
                left = box.left + pad;
            }
            float rowTop = box.top + pad + row * rowHeight;
            LineSeriesStyle ls = s.getStyle();
            paint.setColor(ls.fillStyle != SeriesStyle.FillStyle.NONE ? ls.areaLineColor : ls.lineColor);
            canvas.drawRect(left, rowTop + (rowHeight - swatch) / 2, left + swatch,
                    rowTop + (rowHeight + swatch) / 2, paint);
            left += swatch + 4 * density;
            canvas.drawText(s.getTitle(), left, rowTop + rowHeight - textPaint.descent(), textPaint);
            left += textPaint.measureText(s.getTitle()) + 8 * density;
        }
    }

    private void drawCrosshair(Canvas canvas) {
        Crosshair crosshair = chart.crosshair;
        if (!crosshair.active) {
            return;
        }
        Rect plot = chart.plotArea;
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(crosshair.style.lineColor);
        canvas.drawLine(crosshair.lineX, plot.top, crosshair.lineX, plot.bottom, paint);
        canvas.drawLine(plot.left, crosshair.lineY, plot.right, crosshair.lineY, paint);
    }

    // ---------------------------------------------------------------- entry animations

    void startAnimation(Series<?> series) {
        if (!animating.contains(series)) {
            animating.add(series);
        }
        if (animating.size() == 1) {
            lastFrame = SystemClock.uptimeMillis();
            scheduleFrame();
        }
    }

    private void scheduleFrame() {
        handler.removeCallbacks(animationFrame);
        handler.postDelayed(animationFrame, FRAME_MS);
    }

    private final Runnable animationFrame = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            float seconds = (now - lastFrame) / 1000f;
            lastFrame = now;
            if (paused) {
                return;
            }
            for (Series<?> s : new ArrayList<>(animating)) {
                s.entryAnimation.advance(seconds);
                if (s.entryAnimation.isFinished() || s.chart != chart) {
                    animating.remove(s);
                    if (s.chart == chart) {
                        chart.seriesAnimationFinished(s);
                    }
                }
            }
            invalidate();
            if (!animating.isEmpty()) {
                scheduleFrame();
            }
        }
    };

    // ---------------------------------------------------------------- crosshair tracking

    private boolean track(float touchX, float touchY) {
        Series<?> best = null;
        MutablePoint bestPoint = null;
        InternalDataPoint bestDatum = null;
        InternalDataPoint bestNeighbour = null;
        double bestDistance = Double.MAX_VALUE;
        MutablePoint touch = new MutablePoint();
        touch.x = touchX;
        touch.y = touchY;
        for (Series<?> s : chart.getSeries()) {
            Axis<?, ?> x = s.getXAxis();
            Axis<?, ?> y = s.getYAxis();
            List<InternalDataPoint> points = s.points();
            if (!s.crosshairEnabled || x == null || y == null || points.isEmpty()) {
                continue;
            }
            InternalDataPoint[] onScreen = new InternalDataPoint[points.size()];
            InternalDataPoint closest = null;
            int closestAt = 0;
            for (int i = 0; i < onScreen.length; i++) {
                InternalDataPoint p = points.get(i);
                onScreen[i] = new InternalDataPoint(p.index, x.pixelFor(p.xValue), y.pixelFor(p.yValue));
                if (closest == null || Math.abs(onScreen[i].xValue - touchX) < Math.abs(closest.xValue - touchX)) {
                    closest = onScreen[i];
                    closestAt = i;
                }
            }
            MutablePoint found = nearestPointFinder.findNearestPoint(closest, touch, onScreen, true);
            double distance = Math.abs(found.y - touchY);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = s;
                bestPoint = new MutablePoint();
                bestPoint.x = found.x;
                bestPoint.y = found.y;
                bestDatum = closest;
                int other = touchX >= closest.xValue ? closestAt + 1 : closestAt - 1;
                bestNeighbour = other >= 0 && other < onScreen.length ? onScreen[other] : closest;
            }
        }
        if (best == null) {
            return false;
        }
        Crosshair crosshair = chart.crosshair;
        Tooltip tooltip = crosshair.tooltip;
        crosshair.active = true;
        crosshair.lineX = (float) bestPoint.x;
        crosshair.lineY = (float) bestPoint.y;
        tooltip.trackedSeries = best;
        tooltipView.setVisibility(View.VISIBLE);
        Axis<?, ?> x = best.getXAxis();
        Axis<?, ?> y = best.getYAxis();
        DataPoint<?, ?> dataPoint = datum(best, bestDatum.index);
        DataPoint<?, ?> secondPoint = datum(best, bestNeighbour.index);
        DataPoint<Object, Object> center = new DataPoint<>(x.toUser(x.valueForPixel((float) bestPoint.x)),
                y.toUser(y.valueForPixel((float) bestPoint.y)));
        if (chart.trackingListener != null) {
            chart.trackingListener.onTrackingInfoChanged(tooltip, dataPoint, secondPoint, center);
        } else {
            tooltipView.setText(x.formatLabel(x.valueForPixel((float) bestPoint.x)) + ", "
                    + y.formatLabel(y.valueForPixel((float) bestPoint.y)));
            tooltip.setCenter(center);
        }
        invalidate();
        return true;
    }

    private static DataPoint<?, ?> datum(Series<?> series, int index) {
        Data<?, ?> data = series.dataAdapter.getDataPointsForDisplay().get(index);
        return new DataPoint<Object, Object>(data.getX(), data.getY());
    }

    void endTracking() {
        tracking = false;
        chart.crosshair.active = false;
        chart.crosshair.tooltip.trackedSeries = null;
        tooltipView.setVisibility(View.GONE);
        invalidate();
    }

    // ---------------------------------------------------------------- touches

    private static PointF at(MotionEvent e, int pointer) {
        return new PointF(e.getX(pointer), e.getY(pointer));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ShinobiChart.OnGestureListener listener = chart.gestureListener;
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handler.removeCallbacks(momentumFrame);
                swiping = false;
                flung = false;
                if (listener != null) {
                    listener.onSingleTouchDown(chart, at(event, 0));
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (listener != null && event.getPointerCount() > 1) {
                    listener.onSecondTouchDown(chart, at(event, 0), at(event, 1));
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (listener != null && event.getPointerCount() > 1) {
                    listener.onSecondTouchUp(chart, at(event, 0), at(event, 1));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    track(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                PointF position = at(event, 0);
                if (tracking) {
                    endTracking();
                    if (listener != null) {
                        listener.onLongTouchUp(chart, position);
                    }
                }
                if (swiping && !flung && listener != null) {
                    listener.onSwipeEnd(chart, position, false, new PointF());
                }
                swiping = false;
                if (listener != null) {
                    listener.onSingleTouchUp(chart, position);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private boolean panAll(float dx, float dy, boolean momentumOnly) {
        boolean moved = false;
        for (Axis<?, ?> x : chart.getAllXAxes()) {
            if (!momentumOnly || x.momentumPanning) {
                moved |= x.pan(dx);
            }
        }
        for (Axis<?, ?> y : chart.getAllYAxes()) {
            if (!momentumOnly || y.momentumPanning) {
                moved |= y.pan(dy);
            }
        }
        if (moved) {
            invalidate();
        }
        return moved;
    }

    private final Runnable momentumFrame = new Runnable() {
        @Override
        public void run() {
            float seconds = FRAME_MS / 1000f;
            boolean moved = panAll(momentumX * seconds, momentumY * seconds, true);
            momentumX *= 0.9f;
            momentumY *= 0.9f;
            if (moved && Math.hypot(momentumX, momentumY) > 50 * density) {
                handler.postDelayed(this, FRAME_MS);
            }
        }
    };

    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (scaling) {
                return;
            }
            tracking = track(e.getX(), e.getY());
            if (chart.gestureListener != null) {
                chart.gestureListener.onLongTouchDown(chart, at(e, 0));
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (tracking || scaling) {
                return false;
            }
            swiping = true;
            panAll(-distanceX, -distanceY, false);
            if (chart.gestureListener != null) {
                chart.gestureListener.onSwipe(chart, at(e2, 0), new PointF(-distanceX, -distanceY));
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (tracking || scaling || !swiping) {
                return false;
            }
            flung = true;
            if (chart.gestureListener != null) {
                chart.gestureListener.onSwipeEnd(chart, at(e2, 0), true, new PointF(velocityX, velocityY));
            }
            momentumX = velocityX;
            momentumY = velocityY;
            handler.postDelayed(momentumFrame, FRAME_MS);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            ShinobiChart.OnGestureListener listener = chart.gestureListener;
            if (listener != null) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    listener.onDoubleTapDown(chart, at(e, 0));
                } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    listener.onDoubleTapUp(chart, at(e, 0));
                }
            }
            return true;
        }
    }

    private class Pinches extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            boolean zoomed = false;
            for (Axis<?, ?> x : chart.getAllXAxes()) {
                zoomed |= x.zoom(factor, detector.getFocusX());
            }
            for (Axis<?, ?> y : chart.getAllYAxes()) {
                zoomed |= y.zoom(factor, detector.getFocusY());
            }
            if (zoomed) {
                invalidate();
            }
            if (chart.gestureListener != null) {
                chart.gestureListener.onPinch(chart, new PointF(detector.getFocusX(), detector.getFocusY()),
                        new PointF(detector.getCurrentSpanX(), detector.getCurrentSpanY()),
                        new PointF(factor, factor));
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
            if (chart.gestureListener != null) {
                chart.gestureListener.onPinchEnd(chart, new PointF(detector.getFocusX(), detector.getFocusY()),
                        false, new PointF(1f, 1f));
            }
        }
    }
}
