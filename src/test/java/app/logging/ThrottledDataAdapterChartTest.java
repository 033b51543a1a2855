package app.logging;

import static org.junit.Assert.assertEquals;

import com.rentavan.charts.ChartView;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.Range;
import com.rentavan.charts.ShinobiChart;
import com.sybedor.miravik.utils.ChartDataPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The live graph as ChartHelper.initChart sets it up (an auto-ranged x axis, a y axis fixed to the
 * pid's bounds, one line series on a ThrottledDataAdapter) and as GraphWidgetView feeds it: each
 * sample added to the adapter reaches the chart, the x axis follows the samples and the y axis
 * keeps the pid's bounds; trimming the oldest sample moves the x axis on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class ThrottledDataAdapterChartTest {

    @Test
    public void samplesFedToTheLiveSeriesRescaleTheTimeAxis() {
        ChartView view = new ChartView(RuntimeEnvironment.getApplication());
        ShinobiChart chart = view.getShinobiChart();
        NumberAxis xAxis = new NumberAxis();
        NumberAxis yAxis = new NumberAxis(new NumberRange(0.0, 120.0));
        chart.setXAxis(xAxis);
        chart.setYAxis(yAxis);
        LineSeries series = new LineSeries();
        ThrottledDataAdapter adapter = new ThrottledDataAdapter();
        series.setDataAdapter(adapter);
        chart.addSeries(series);

        adapter.add(new ChartDataPoint(1000.0, 40.0));
        adapter.add(new ChartDataPoint(2000.0, 55.0));
        adapter.add(new ChartDataPoint(4000.0, 150.0));

        assertEquals(3, ((ThrottledDataAdapter) chart.getSeries().get(0).getDataAdapter())
                .getDataPointsForDisplay().size());
        Range<?> shown = chart.getXAxis().getCurrentDisplayedRange();
        assertEquals(1000.0, (Double) shown.getMinimum(), 0.0);
        assertEquals(4000.0, (Double) shown.getMaximum(), 0.0);
        Range<?> values = chart.getYAxis().getCurrentDisplayedRange();
        assertEquals(0.0, (Double) values.getMinimum(), 0.0);
        assertEquals(120.0, (Double) values.getMaximum(), 0.0);

        adapter.remove(0);

        assertEquals(2000.0, (Double) chart.getXAxis().getCurrentDisplayedRange().getMinimum(), 0.0);
    }
}
