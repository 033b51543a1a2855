package app.report.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import chartdata.FrequencyCurve;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.Data;
import com.rentavan.charts.Series;
import com.rentavan.charts.ShinobiChart;
import com.sybedor.miravik.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.AppKt;

/**
 * The repair report's frequency row as ReportActivity builds it (a ChartItem on the report stats,
 * with layout and animation delegates, in a DiagnosticAdapter): its chart gets the normal curve,
 * one point for each entry of the curve table positionCallout indexes it with, and the chart's
 * layout and the end of the series' entry animation reach the delegates.
 */
@RunWith(RobolectricTestRunner.class)
public class FrequencyChartTest {

    @Test
    public void frequencyRowChartsTheCurveAndReportsLayoutAndAnimation() {
        AppKt.startedApp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> stats = new HashMap<>();
        stats.put("frequency", "Common");
        stats.put("percentage", "50");
        stats.put("year", "2012");
        stats.put("make", "Toyota");
        stats.put("model", "Camry");
        List<ShinobiChart> laidOut = new ArrayList<>();
        List<Series<?>> animated = new ArrayList<>();
        ChartItem item = new ChartItem(stats);
        item.setLayoutListener(laidOut::add);
        item.setAnimationListener(animated::add);
        ArrayList<ChartCallbacks> items = new ArrayList<>();
        items.add(item);

        View row = new DiagnosticAdapter(activity, items).getView(0, null, new FrameLayout(activity));

        ShinobiChart chart = ((ChartView) row.findViewById(R.id.r_chart_1)).getShinobiChart();
        assertEquals(1, chart.getSeries().size());
        Series<?> series = chart.getSeries().get(0);
        List<? extends Data<?, ?>> points = series.getDataAdapter().getDataPointsForDisplay();
        assertEquals(FrequencyCurve.NORMAL_CDF.length, points.size());
        for (Data<?, ?> p : points) {
            double x = (Double) p.getX();
            assertEquals(Math.exp(-.5 * x * x) / Math.sqrt(2 * Math.PI), (Double) p.getY(), 1e-9);
        }

        activity.setContentView(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertSame(chart, laidOut.get(0));
        assertEquals(List.of(series), animated);
    }
}
