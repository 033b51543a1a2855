package com.sybedor.miravik.utils;

import com.rentavan.charts.Data;

/**
 * The Model class encapsulates the data that is used on our graphs.
 */
public class ChartDataPoint implements Data<Double, Double> {

    private Double xValue;
    private Double yValue;
    public boolean highlighted;

    /**
     * Values are stored as given and may be null. highlighted is a public flag, false by default,
     * and does not affect getX or getY.
     */
    public ChartDataPoint(Double x, Double y) {
        this.xValue = x;
        this.yValue = y;
    }

    @Override
    public Double getX() {
        return xValue;
    }

    @Override
    public Double getY() {
        return yValue;
    }
}
