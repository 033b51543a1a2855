/*
 * Draws the scanner overlay: a mask colour over everything outside a full-width horizontal band,
 * and a pulsing horizontal line across the band's middle. The band, framingRect, is recomputed
 * from the view size in onSizeChanged and setupViewFinder, and onDraw draws nothing until it
 * exists. Each drawLaser call advances the line's alpha and schedules a redraw of just the band
 * area 80 ms later, which keeps the pulse running.
 */
package com.sybedor.miravik.utils.vinscanner;

import me.dm7.barcodescanner.core.DisplayUtils;
import app.barcode.ViewFinderSurface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.sybedor.miravik.R;

public class VinScannerFinderView extends View implements ViewFinderSurface {
    private final int laserColor;
    private final int maskColor;
    private final int borderColor;
    private final int borderStrokeWidth;
    private final int laserStrokeWidth;
    protected Paint laserPaint;
    protected Paint maskPaint;
    protected Paint borderPaint;
    protected int borderLineLength;
    private final int defaultBorderLineLength;
    private Rect framingRect;
    /**
     * One full pulse is eight steps from transparent to opaque and back, so at one step per 80 ms
     * redraw it lasts about 640 ms.
     */
    private static final int[] PULSE_ALPHAS = new int[]{0, 64, 128, 192, 255, 192, 128, 64};
    private int pulseIndex = 0;

    public VinScannerFinderView(Context context) {
        super(context);
        this.laserColor = Color.parseColor("#FF3EE230");
        this.maskColor = this.getResources().getColor(R.color.viewfinder_mask);
        this.borderColor = Color.parseColor("#FFFFFFFF");
        this.borderStrokeWidth = 10;
        this.laserStrokeWidth = 10;
        this.defaultBorderLineLength = this.getResources().getInteger(R.integer.viewfinder_border_length);
        this.initPaints();
    }

    public VinScannerFinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.laserColor = Color.parseColor("#FF3EE230");
        this.maskColor = this.getResources().getColor(R.color.viewfinder_mask);
        this.borderColor = Color.parseColor("#FFFFFFFF");
        this.borderStrokeWidth = 10;
        this.defaultBorderLineLength = this.getResources().getInteger(R.integer.viewfinder_border_length);
        this.laserStrokeWidth = 10;
        this.initPaints();
    }

    /**
     * Scales size by perc and pins the result to [min, max]; e.g. 0.25 of 1920 is 480 and stays,
     * while 0.25 of 400 is 100 and becomes 120.
     */
    private static int clamp(float perc, int size, int min, int max) {
        int calculatedSize = (int)(perc * (float)size);
        if(calculatedSize < min) {
            return min;
        } else {
            return calculatedSize > max?max:calculatedSize;
        }
    }

    private void initPaints() {
        this.laserPaint = new Paint();
        this.laserPaint.setColor(this.laserColor);
        this.laserPaint.setStyle(Paint.Style.STROKE);
        this.laserPaint.setStrokeWidth((float)this.laserStrokeWidth);
        this.maskPaint = new Paint();
        this.maskPaint.setColor(this.maskColor);
        this.borderPaint = new Paint();
        this.borderPaint.setColor(this.borderColor);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth((float)this.borderStrokeWidth);
        this.borderLineLength = this.defaultBorderLineLength;
    }

    @Override
    public Rect getFramingRect() {
        return this.framingRect;
    }

    public void drawLaser(Canvas canvas) {
        // Alpha is set before the index advances, so after 64 the sequence wraps back to 0.
        this.laserPaint.setAlpha(PULSE_ALPHAS[this.pulseIndex]);
        this.pulseIndex = (this.pulseIndex + 1) % PULSE_ALPHAS.length;
        int middle = this.framingRect.height() / 2 + this.framingRect.top;
        // The line is three pixels tall around the band's middle, inset 31 px from the left and 30
        // px from the right.
        canvas.drawRect((float)(this.framingRect.left + 31), (float)(middle - 1), (float)(this.framingRect.right - 30), (float)(middle + 2), this.laserPaint);
        // Only the band plus a 10 px margin is invalidated; the delayed redraw runs onDraw again,
        // which calls drawLaser again.
        this.postInvalidateDelayed(80L, this.framingRect.left - 10, this.framingRect.top - 10, this.framingRect.right + 10, this.framingRect.bottom + 10);
    }

    public void drawMask(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Four rectangles cover above, left of, right of and below the band; the +1 offsets treat
        // right and bottom as inclusive, so the band's edge pixels stay unmasked.
        canvas.drawRect(0.0F, 0.0F, (float)width, (float)this.framingRect.top, this.maskPaint);
        canvas.drawRect(0.0F, (float)this.framingRect.top, (float)this.framingRect.left, (float)(this.framingRect.bottom + 1), this.maskPaint);
        canvas.drawRect((float)(this.framingRect.right + 1), (float)this.framingRect.top, (float)width, (float)(this.framingRect.bottom + 1), this.maskPaint);
        canvas.drawRect(0.0F, (float)(this.framingRect.bottom + 1), (float)width, (float)height, this.maskPaint);
    }

    public synchronized void updateFramingRect() {
        Point viewResolution = new Point(this.getWidth(), this.getHeight());
        int height;

        // Band height is a quarter of the view height, at least 120 px and at most 675 when the
        // orientation value is not 1, or 720 when it is.
        if(DisplayUtils.getScreenOrientation(this.getContext()) != 1){
            height = clamp(0.25F, viewResolution.y, 120, 675);
        }
        else {
            height = clamp(0.25F, viewResolution.y, 120, 720);
        }
        // leftOffset is used as the top edge, centring the band vertically; e.g. a 1080x1920 view
        // gives height 480, top 720 and the rect (5, 720, 1075, 1200).
        int leftOffset = (viewResolution.y - height) / 2;
        // The band spans the full width less half the border stroke, 5 px, on each side.
        this.framingRect = new Rect(borderStrokeWidth/2, leftOffset, viewResolution.x - ( borderStrokeWidth / 2), leftOffset + height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(this.framingRect != null) {
            this.drawMask(canvas);
            this.drawLaser(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        this.updateFramingRect();
    }

    public void setBorderColor(int borderColor) {
        this.borderPaint.setColor(borderColor);
    }

    public void setBorderLineLength(int borderLineLength) {
        this.borderLineLength = borderLineLength;
    }

    /**
     * Only the paint changes; the framing inset keeps using the constructor's width of 10.
     */
    public void setBorderStrokeWidth(int borderStrokeWidth) {
        this.borderPaint.setStrokeWidth((float)borderStrokeWidth);
    }

    public void setLaserColor(int laserColor) {
        this.laserPaint.setColor(laserColor);
    }

    public void setMaskColor(int maskColor) {
        this.maskPaint.setColor(maskColor);
    }

    @Override
    public void setupViewFinder() {
        // Recomputes the band, then requests a redraw so the new band is drawn.
        this.updateFramingRect();
        this.invalidate();
    }
}
