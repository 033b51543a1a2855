/*
 * Static helpers that set up charts from the imported charting library inside inflated views.
 * initChart gives an empty chart hidden-tick axes, a transparent background, a styled legend and
 * one coloured series. bindGaussianChart draws a fixed density curve and fills a caption from a
 * data map. Both build their axes with createAxis, and the series in initChart is styled through
 * addStyledSeries. The chart object is taken from the view each time, so calls on the same view
 * work on the same chart.
 */
package app.logging;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.report.items.ChartCallbacks;
import app.report.items.ChartItem;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.ChartDataPoint;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.ChartStyle;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.Legend;
import com.rentavan.charts.LegendStyle;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.SeriesAnimation;
import com.rentavan.charts.SeriesStyle;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.SimpleDataAdapter;
import com.rentavan.charts.TickStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ChartHelper
{
    
    /**
     * Uses one colour for the area, its outline, the line and the fill below the baseline, and
     * sets a gradient fill. The series is added to the chart only after styling, so a caller
     * should not add it again.
     */
    public static void addStyledSeries(ShinobiChart chart, LineSeries ls, int color)
    {
        LineSeriesStyle style = ls.getStyle();
        style.setAreaColor(color);
        style.setAreaLineColor(color);
        style.setLineColor(color);
        style.setAreaColorGradientBelowBaseline(0);
        style.setAreaColorBelowBaseline(color);
        style.setAreaLineWidth(2.f);
        style.setAreaColorGradient(0);
        style.setFillStyle(SeriesStyle.FillStyle.GRADIENT);
        chart.addSeries(ls);
    }

    /**
     * Puts the legend inside the top-left of the plot area and makes it visible. A colour of 0 is
     * transparent in Android, so the background and border do not show and only the white title
     * text is drawn.
     */
    public static void styleLegend(Legend legend)
    {
        legend.setPlacement(Legend.Placement.INSIDE_PLOT_AREA);
        legend.setPosition(Legend.Position.TOP_LEFT);
        legend.setGravity(Gravity.LEFT | Gravity.TOP);
        legend.setMaxSeriesPerRow(0);
        legend.setVisibility(View.VISIBLE);
        LegendStyle legendStyle = legend.getStyle();
        legendStyle.setTitleTextColor(Color.WHITE);
        legendStyle.setPadding(0.f);
        legendStyle.setBackgroundColor(0);
        legendStyle.setCornerRadius(4.f);
        legendStyle.setBorderColor(0);
        legendStyle.setBorderWidth(0.f);
    }

    /**
     * view must contain a ChartView with id chart, or the cast or the next call fails. bounds, if
     * given, sets the y range as (first, second); null lets the library choose the range.
     */
    public static void initChart(View view, Pair<Double, Double> bounds, int color)
    {
        ChartView cv = (ChartView) view.findViewById(R.id.chart);
        // -1 is MATCH_PARENT, so the chart fills its RelativeLayout parent in both directions.
        cv.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));

        ShinobiChart chart = cv.getShinobiChart();
        // Setup runs only while the chart has no series. Calling again on a reused view therefore
        // leaves the existing axes and series unchanged, and a later colour or bounds argument is
        // ignored.
        if(chart.getSeries().size() < 1) {
            NumberAxis xAxis = createAxis(null);
            NumberAxis yAxis = createAxis((bounds != null) ?
                  new NumberRange(bounds.first, bounds.second) : null);
            ChartStyle chartStyle = chart.getStyle();
            chartStyle.setBackgroundColor(0);
            chartStyle.setPlotAreaBackgroundColor(0);
            chartStyle.setCanvasBackgroundColor(0);
            chart.setXAxis(xAxis);
            chart.setYAxis(yAxis);
            Legend legend = chart.getLegend();
            styleLegend(legend);
            LineSeries seriesInfo = new LineSeries();
            seriesInfo.setDataAdapter(new ThrottledDataAdapter());
            addStyledSeries(chart, seriesInfo, color);
        }
    }

    /**
     * viewInstance must be a ChartItem, because it is cast and then registered as the layout and
     * animation listener. Unlike initChart, this method adds a new series on every call, so
     * binding the same view twice puts two curves on its chart.
     */
    public static View bindGaussianChart(ChartCallbacks viewInstance, View view,
                                                   HashMap dataSet, boolean animated)
    {
        ChartItem chartInstance = (ChartItem) viewInstance;

        TextView description =
              (TextView) view.findViewById(R.id.r_chart_1_desc);
        ChartView cv =
              (ChartView) view.findViewById(R.id.r_chart_1);

        Context context = BDApplication.getAppContext();

        // The four map values are passed in this fixed order to the string resource, which decides
        // how they appear; a missing key is passed as null.
        String text = String.format(
              context.getString(R.string.chartstr_gaussian_1),
              dataSet.get("frequency"), dataSet.get("year"),
              dataSet.get("make"), dataSet.get("model"));

        description.setText(text);

        ShinobiChart chart = cv.getShinobiChart();
        chart.setOnInternalLayoutListener(chartInstance);
        chart.setOnSeriesAnimationListener(chartInstance);

        LineSeries series = new LineSeries();
        // The line is filled with points of the standard normal density curve

        SimpleDataAdapter<Double, Double> seriesAdapter =
              new SimpleDataAdapter<>();
        List<ChartDataPoint> dataSeries = new ArrayList<>();
        // a is the top of the y axis. The curve's peak at x = 0 is about 0.399, so it fits under
        // 0.5.
        Double a = 0.5;

        Double minx = 0.0;
        Double maxx = 4.0;

        NumberAxis xAxis = createAxis(new NumberRange(minx, maxx));
        NumberAxis yAxis = createAxis(new NumberRange(0.0, a));

        ChartStyle chartStyle = chart.getStyle();
        chartStyle.setBackgroundColor(0);
        chartStyle.setPlotAreaBackgroundColor(0);
        chartStyle.setCanvasBackgroundColor(0);
        chart.setXAxis(xAxis);
        chart.setYAxis(yAxis);

        LineSeriesStyle style = series.getStyle();
        style.setAreaLineColor(
              context.getResources().getColor(R.color.chart_colors_orange));
        style.setAreaLineWidth(2.f);
        style.setAreaColor(Color.parseColor(("#263345")));
        style.setFillStyle(SeriesStyle.FillStyle.FLAT);
        style.setLineWidth(2.f);

        // x steps by 0.04 from 0 toward 4, giving about 100 points. Example: x = 1 gives exp(-0.5)
        // / sqrt(2π) ≈ 0.242, and x = 2 gives about 0.054, so the curve falls toward the x axis
        // inside the 0–4 range.
        for(Double x = 0.0; x < maxx; x += 0.04) {
            Double y =
                  Math.exp(-.5 * (x * x)) / Math.sqrt(2 * Math.PI);
            dataSeries.add(new ChartDataPoint(x, y));
        }

        // The grow-vertical entry animation is attached either way; animated only decides whether
        // it plays.
        series.setEntryAnimation(SeriesAnimation.createGrowVerticalAnimation());
        series.enableAnimation(animated);
        seriesAdapter.addAll(dataSeries);
        series.setDataAdapter(seriesAdapter);

        chart.addSeries(series);

        return view;
    }

    /**
     * A null range makes an axis without a fixed range. Any axis built here has its major ticks,
     * minor ticks and labels hidden, so the charts show bare curves.
     */
    public static NumberAxis createAxis(NumberRange range)
    {

        NumberAxis numberAxis;

        if(range == null) {
            numberAxis = new NumberAxis();
        } else {
            numberAxis = new NumberAxis(range);
        }

        AxisStyle axisSytle = numberAxis.getStyle();
        TickStyle tickStyle = new TickStyle();
        tickStyle.setMajorTicksShown(false);
        tickStyle.setMinorTicksShown(false);
        tickStyle.setLabelsShown(false);
        axisSytle.setTickStyle(tickStyle);

        return numberAxis;
    }

    public static final double[] NORMAL_CDF = { 0.0, 0.0319069, 0.0637627,
          0.0955169, 0.127119, 0.158519, 0.18967, 0.220522, 0.251032, 0.281153,
          0.310843, 0.340063, 0.368773, 0.396936, 0.424521, 0.451494, 0.477827,
          0.503496, 0.528475, 0.552745, 0.576289, 0.599092, 0.621141, 0.642427,
          0.662945, 0.682689, 0.70166, 0.719858, 0.737286, 0.753951, 0.769861,
          0.785025, 0.799455, 0.813165, 0.82617, 0.838487, 0.850133, 0.861127,
          0.871489, 0.88124, 0.890401, 0.898995, 0.907043, 0.914568, 0.921592,
          0.928139, 0.934232, 0.939892, 0.945142, 0.950004, 0.9545, 0.95865,
          0.962474, 0.965994, 0.969227, 0.972193, 0.974909, 0.977392, 0.979659,
          0.981725, 0.983605, 0.985313, 0.986862, 0.988265, 0.989533, 0.990678,
          0.991709, 0.992638, 0.993472, 0.99422, 0.99489, 0.995489, 0.996023,
          0.9965, 0.996924, 0.9973, 0.997634, 0.99793, 0.998191, 0.998422,
          0.998626, 0.998805, 0.998962, 0.9991, 0.999221, 0.999326, 0.999418,
          0.999499, 0.999568, 0.999629, 0.999682, 0.999727, 0.999767, 0.999801,
          0.99983, 0.999855, 0.999877, 0.999896, 0.999911, 0.999925 };

}
