/*
 * Chart row for the diagnostic list. It holds a raw map of chart data and passes the chart's
 * internal-layout and series-animation callbacks on to listeners set later, dropping each callback
 * while its listener is null. Of its ChartCallbacks checks, only isChart returns true.
 */
package app.report.items;

import com.rentavan.charts.Series;
import com.rentavan.charts.ShinobiChart;

import java.util.HashMap;

public class ChartItem implements ChartCallbacks, ShinobiChart.OnInternalLayoutListener, ShinobiChart.OnSeriesAnimationListener {
    /**
     * Kept by reference as given; the adapter hands this same map to ChartHelper.bindGaussianChart
     * when it binds the row.
     */
    private HashMap data;
    /**
     * Null until setLayoutListener runs; each setter call replaces the earlier listener, and
     * passing null stops forwarding.
     */
    private ShinobiChart.OnInternalLayoutListener layoutListener = null;
    private ShinobiChart.OnSeriesAnimationListener animationListener = null;

    public ChartItem(HashMap data) {
        this.data = data;
    }

    public HashMap getData() {
        return data;
    }

    public void setAnimationListener(ShinobiChart.OnSeriesAnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    public void setLayoutListener(ShinobiChart.OnInternalLayoutListener layoutListener) {
        this.layoutListener = layoutListener;
    }

    @Override
    public void onInternalLayout(ShinobiChart chart) {
        if (layoutListener != null) {
            layoutListener.onInternalLayout(chart);
        }
    }

    @Override
    public void onSeriesAnimationFinished(Series series) {
        if (animationListener != null) {
            animationListener.onSeriesAnimationFinished(series);
        }
    }

    @Override
    public int getType() {
        // Type 1 is also the FixItem type in DiagnosticAdapter, but the adapter tests isChart
        // first, so a chart row never reaches that cast.
        return 1;
    }

    @Override
    public boolean isChart() {
        return true;
    }

    @Override
    public boolean isOwnFix() {
        return false;
    }

    @Override
    public boolean isActionable() {
        return false;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public boolean isDivider() {
        return false;
    }

    @Override
    public boolean isFooter() {
        return false;
    }

    @Override
    public boolean isReport() {
        return false;
    }

    @Override
    public boolean isCodeItem() {
        return false;
    }
}
