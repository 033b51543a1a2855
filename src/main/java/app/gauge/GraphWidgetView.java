/*
 * Plots a pid's recent points on the first series of a chart and shows the latest value plus the
 * lowest and highest values seen. bindPid seeds the series from LiveDataLogger history through a
 * new ThrottledDataAdapter. updateFromPid appends the base class's latest dataPoint, reloading
 * history first when the adapter shows nothing, and drops the oldest point past maxPoints.
 * minValue and maxValue accumulate from history and live points, and are converted to the active
 * unit only when the range label is formatted. updateFromPid casts the first series' adapter to
 * ThrottledDataAdapter, so the chart needs that series and adapter before it runs.
 */
package app.gauge;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybedor.miravik.R;
import com.sybedor.miravik.bdwidget.BDWidgetSize;
import com.sybedor.miravik.bdwidget.BDWidgetType;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.BDWidgetUtils;
import com.sybedor.miravik.utils.ChartDataPoint;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.BDPid;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.Series;
import com.rentavan.charts.ShinobiChart;

import app.logging.LiveDataLogger;
import app.logging.ThrottledDataAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphWidgetView extends BaseWidgetView {
  /**
   * Cap on points kept in the adapter by updateFromPid and loadHistory.
   */
  public final int maxPoints = 300;
  public ChartView chartView;
  TextView descriptionView;
  TextView unitsView;
  TextView valueView;
  TextView rangeView;
  private boolean initialized = false;
  private String description;
  private String shortDescription;
  /**
   * Extreme sentinels, so the first real value replaces both; nothing in this file resets them, so
   * the range spans every value seen.
   */
  private double minValue = Double.MAX_VALUE;
  private double maxValue = -Double.MAX_VALUE;

  public GraphWidgetView(View view) {
    this.view = view;
    type = BDWidgetType.GRAPH;
    size = BDWidgetUtils.getDefaultSize(type);
    allowedSizes = new ArrayList<>(Arrays.asList(BDWidgetSize.BDWidgetSize4x2, BDWidgetSize.BDWidgetSize6x2, BDWidgetSize.BDWidgetSize6x1,
      BDWidgetSize.BDWidgetSize2x2, BDWidgetSize.BDWidgetSize4x1));
    chartView = view.findViewById(R.id.chart);
    descriptionView = view.findViewById(R.id.dw_description);
    valueView = view.findViewById(R.id.dw_value);
    rangeView = view.findViewById(R.id.gw_range);
    unitsView = view.findViewById(R.id.dw_units);
  }

  private void bindPidDetails(BDPid pid) {
    initialized = true;

    descriptionView.setText(pid.getDescription());
    if (pid.supportsImperial())
      unitsView.setText(pid.getActiveUnitsString());
    else
      unitsView.setText(pid.getUnitsString());

    description = pid.getDescription();
    shortDescription = pid.getShortDescription();
    float dim = BDWidgetUtils.getBaseDimension();
    float scale = BDWidgetUtils.getTextScale();
    // Value and units use dim/8/scale, the description /15 and the range /18; for example, dim 240
    // at scale 1 gives 30, 16 and about 13.3 sp.
    float adjustedDim = dim / 8 / scale;
    valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, adjustedDim);
    descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (dim / 15) / scale);
    unitsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, adjustedDim);
    rangeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (dim / 18) / scale);

  }

  private void trackRange(double value) {
    if (value > maxValue) {
      this.maxValue = value;
    }

    if (value < this.minValue) {
      this.minValue = value;
    }
  }

  private void updateRangeLabel(BDPid pid) {
    // The format is built from the pid's decimal places; for example, 1 gives "%.1f".
    String format = "%." + pid.getDecimalPlaces() + "f";
    String units = pid.getUnitsString();
    double maxVal = maxValue;
    double minVal = minValue;

    // Stored extremes stay metric; only the shown copies are converted, using the imperial or psi
    // decimals and units.
    if (pid.supportsImperial() && !pid.isMetricInUse() && !pid.isPsiInUse()) {
      format = "%." + pid.getDecimalPlacesImperial() + "f";
      units = pid.getImperialUnits();
      maxVal = UnitConverter.toImperial(pid.getImperialUnits(), pid.getUnitsString(), this.maxValue);
      minVal = UnitConverter.toImperial(pid.getImperialUnits(), pid.getUnitsString(), this.minValue);
    } else if (pid.supportsImperial() && !pid.isMetricInUse() && pid.isPsiInUse()) {
      format = "%." + pid.getDecimalPlacesPsi() + "f";
      units = pid.getActiveUnitsString();
      maxVal = UnitConverter.kpaToPsi(maxValue);
      minVal = UnitConverter.kpaToPsi(minValue);
    }

    // For example, min 10.0 and max 85.5 with one decimal give "10.0 - 85.5" followed by the
    // units; String.format uses the default locale for the decimal separator.
    rangeView.setText(String.format("%s - %s %s", String.format(format, minVal), String.format(format, maxVal), units));
  }

  private void trackDataPoints(List<ChartDataPoint> points) {
    for (int i = 0; i < points.size(); i++) {
      ChartDataPoint point = points.get(i);
      // An incomplete point is logged and skipped rather than ending the scan.
      if (point == null || point.getY() == null || point.getX() == null) {
        LvmLogger.logError("A portion of the data point was null for pid " + this.pid.getId());
        // Skips each incomplete point, so later points in the list still affect the range.
        continue;
      }

      if (point.getY() > maxValue) {
        this.maxValue = point.getY();
      }

      if (point.getY() < this.minValue) {
        this.minValue = point.getY();
      }
    }
  }

  @Override
  public void bindPid(BDPid pid) {
    bindPidDetails(pid);
    valueView.setText("-");

    if (pid.isSupported()) {
      if (chartView != null) {
        ShinobiChart chart = chartView.getShinobiChart();
        List<ChartDataPoint> points = LiveDataLogger.getInstance().getPoints(pid.getId());

        // The chart is stretched to fill its RelativeLayout parent.
        chartView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        List<Series<?>> iSeries = chart.getSeries();

        // Chart and value are filled only when the chart has a series and history exists;
        // otherwise the value stays "-" and visibility is unchanged.
        if (!iSeries.isEmpty() && points.size() > 0) {
          chartView.setVisibility(View.VISIBLE);
          String value = BDWidgetUtils.formatValue(pid);

          valueView.setText(value);
          trackDataPoints(points);
          updateRangeLabel(pid);
          LineSeries lineSeries = (LineSeries) chartView.getShinobiChart().getSeries().get(0);

          // A new adapter replaces any previous one and receives every history point, unlike
          // loadHistory, which keeps only the last maxPoints.
          DataAdapter da = new ThrottledDataAdapter();
          da.addAll(points);
          lineSeries.setDataAdapter(da);
        }
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof GraphWidgetView))
      return false;
    GraphWidgetView other = (GraphWidgetView) o;
    return pidId.equals(other.pidId) && type.equals(other.type) && size.equals(other.size);
  }

  @Override
  public void refreshLayout() {
    if (shortDescription != null && description != null) {
      // The short form is used for descriptions over 20 characters at 2x2, or over 33 at any size.
      if ((size == BDWidgetSize.BDWidgetSize2x2 && description.length() > 20) || (description.length() > 33)) {
        descriptionView.setText(shortDescription);
      } else {
        descriptionView.setText(description);
      }
    }
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[]{pidId, size, type});
  }

  @Override
  public void updateFromPid() {
    // Runs only after a point callback, since a plain pid update leaves dataPoint null.
    if (pid != null && dataPoint != null) {
      if (!initialized)
        bindPidDetails(pid);

      Series series = chartView.getShinobiChart().getSeries().get(0);
      // The cast assumes the adapter set in bindPid.
      ThrottledDataAdapter adapter = (ThrottledDataAdapter) series.getDataAdapter();

      // An empty display means no history was loaded, so it is pulled in before the live point is
      // added.
      if (adapter.getDataPointsForDisplay().size() == 0) {
        loadHistory(pid);
      }

      // Only one oldest point is removed, and only above 300, so after the add the adapter settles
      // at 301 points.
      if (adapter.size() > maxPoints) {
        adapter.remove(0);
      }

      adapter.add(dataPoint);
      chartView.setVisibility(View.VISIBLE);
      String formattedValue = BDWidgetUtils.formatValue(pid);
      valueView.setText(formattedValue);
      // The point is already appended before this check; for "N/A" the chart, units and range are
      // hidden and the range is not updated.
      if (formattedValue.equals("N/A")) {
        unitsView.setVisibility(View.GONE);
        chartView.setVisibility(View.GONE);
        rangeView.setVisibility(View.GONE);
      } else {
        unitsView.setVisibility(View.VISIBLE);
        rangeView.setVisibility(View.VISIBLE);
        trackRange(dataPoint.getY());
        updateRangeLabel(pid);
      }
    }
  }

  public void loadHistory(BDPid pid) {
    ThrottledDataAdapter adapter = (ThrottledDataAdapter) chartView.getShinobiChart().getSeries().get(0).getDataAdapter();
    List<ChartDataPoint> newList = new ArrayList<>();
    // Copies the logger's points into a new list before scanning and trimming.
    newList.addAll(LiveDataLogger.getInstance().getPoints(pid.getId()));
    synchronized (newList) {
      // The range scan covers every history point, including ones trimmed out of the chart below.
      trackDataPoints(newList);

      List<ChartDataPoint> options = newList;
      // Keeps the newest maxPoints through a subList view; for example, 450 points keep indices
      // 150 to 449.
      if (newList.size() > maxPoints) {
        options = newList.subList(newList.size() - maxPoints, newList.size());
      }
      LvmLogger.debugTrace("BDWG: Adding most recent " + maxPoints + ":" + options.size());
      adapter.addAll(options);
    }
  }
}
