/*
 * Draws a pid's live value on a GaugeView, with text for the value, units, description and, for
 * large ranges, a scale note. attachGauge must run first, because refreshLayout, animateToSize and
 * updateFromPid use the gauge without a null check. Both bindPidDetails and updateFromPid convert
 * values into the active unit with the same branching: imperial via UnitConverter.toImperial, psi
 * via kpaToPsi, else metric. The gauge's layoutReady flag is cleared while a resize animates and
 * set again in refreshLayout, which the base class calls at the animation's end. Text sizes come
 * from the per-size dimension rather than the base dimension.
 */
package app.gauge;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.bdwidget.BDWidgetSize;
import com.sybedor.miravik.bdwidget.BDWidgetType;
import com.sybedor.miravik.gauge.GaugeView;
import com.sybedor.miravik.utils.BDWidgetUtils;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.BDPid;

import java.util.ArrayList;
import java.util.Arrays;

public class GaugeWidgetView extends BaseWidgetView {
  RelativeLayout container;
  GaugeView gauge;
  TextView valueView;
  TextView unitsView;
  TextView descriptionView;
  TextView scaleView;
  ImageView iconView;
  View footerView;
  PorterDuffColorFilter colorFilter;
  boolean initialized = false;
  /**
   * Fraction of the size dimension the description may span before it switches to the short form;
   * for example, dim 300 allows 180.
   */
  double fillRatio = 0.60d;
  private String shortDescription;
  private String description;

  public GaugeWidgetView(View container) {
    this.type = BDWidgetType.GAUGE;
    size = BDWidgetUtils.getDefaultSize(type);
    allowedSizes = new ArrayList<>(Arrays.asList(BDWidgetSize.BDWidgetSize2x2, BDWidgetSize.BDWidgetSize3x3, BDWidgetSize.BDWidgetSize4x3
      , BDWidgetSize.BDWidgetSize4x4, BDWidgetSize.BDWidgetSize6x6));
    view = container;

    descriptionView = view.findViewById(R.id.gw_desc);
    unitsView = view.findViewById(R.id.gw_units);
    scaleView = view.findViewById(R.id.gw_scale);
    valueView = view.findViewById(R.id.gw_value);
    iconView = view.findViewById(R.id.gw_icon);
    this.container = view.findViewById(R.id.gw_gauge_container);
    footerView = view.findViewById(R.id.gw_footer);
  }

  private void applyColor(int color) {
    colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
    iconView.getDrawable().setColorFilter(colorFilter);
  }

  private void bindPidDetails(BDPid pid) {
    initialized = true;
    shortDescription = pid.getShortDescription();
    description = pid.getDescription();
    // Uses the dimension for the current size, so it must be set before binding.
    float dim = BDWidgetUtils.getDimensionForSize(size);

    applyColor(pid.getColor());
    sizeDescription(dim);

    if (pid.supportsImperial())
      unitsView.setText(pid.getActiveUnitsString());
    else
      unitsView.setText(pid.getUnitsString());

    double maxValue = pid.getMaxValue();
    // The max value is converted to the active unit before the threshold test, so the scale note
    // follows the displayed unit rather than the raw metric range.
    if (pid.supportsImperial() && !pid.isMetricInUse() && !pid.isPsiInUse())
      maxValue = UnitConverter.toImperial(pid.getImperialUnits(), pid.getUnitsString(), maxValue);
    else if (pid.supportsImperial() && !pid.isMetricInUse() && pid.isPsiInUse()) {
      maxValue = UnitConverter.kpaToPsi(maxValue);
    }

    // Only large ranges get the scale note; smaller ranges hide it.
    if (maxValue > 1000) {
      sizeScaleLabel(dim);
      scaleView.setVisibility(View.VISIBLE);
      scaleView.setText(BDApplication.getAppResources().getString(R.string.gauge_scale_note));
    } else {
      scaleView.setVisibility(View.GONE);
    }
  }

  private void sizeScaleLabel(float dim) {
    // TextView.setTextSize(float) treats the value as sp; dim/14/scale, for example, dim 280 at
    // scale 1 gives 20 sp.
    float adjustedDim = dim / 14 / BDWidgetUtils.getTextScale();
    scaleView.setTextSize(adjustedDim);
  }

  private void sizeDescription(float dim) {
    // The pixel limit is truncated to an int.
    int maxWidthInPixels = (int) (dim * fillRatio);
    float adjustedSize = dim / 14 / BDWidgetUtils.getTextScale();
    if (description != null) {
      descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, adjustedSize);
      descriptionView.setText(description);
      // A fresh TextPaint with only the text size copied, so measurement uses the default typeface
      // rather than the view's.
      TextPaint paint = new TextPaint();
      paint.setTextSize(descriptionView.getTextSize());
      float width = paint.measureText(description);

      // The full text stays if no short form exists, even when it overflows.
      if (width > maxWidthInPixels && shortDescription != null) {
        descriptionView.setText(shortDescription);
      }
    }
  }

  private void sizeUnits(float dim) {
    float adjustedSize = dim / 14 / BDWidgetUtils.getTextScale();
    unitsView.setTextSize(adjustedSize);
  }

  private void sizeValue(float dim) {
    float adjustedSize = dim / 7 / BDWidgetUtils.getTextScale();
    valueView.setTextSize(adjustedSize);
  }

  @Override
  public void bindPid(BDPid pid) {
    bindPidDetails(pid);
    sizeDescription(BDWidgetUtils.getDimensionForSize(size));
    // The needle is reset to 0 only when a gauge is already attached.
    if (gauge != null)
      gauge.setTargetValue(0);

    if (pid.isSupportedThisSession()) {
      String value = BDWidgetUtils.formatValue(pid);
      valueView.setText(value);
    } else {
      valueView.setText("-");
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof GaugeWidgetView))
      return false;
    GaugeWidgetView other = (GaugeWidgetView) o;
    return pidId.equals(other.pidId) && type.equals(other.type) && size.equals(other.size);
  }

  @Override
  public void refreshLayout() {
    // Marks the gauge ready once sizing is final; this runs after animations and after
    // layoutForSize.
    gauge.layoutReady = true;
    float dim = BDWidgetUtils.getDimensionForSize(size);
    sizeDescription(dim);
    sizeScaleLabel(dim);
    sizeValue(dim);
    sizeUnits(dim);
  }

  @Override
  public void animateToSize(BDWidgetSize size) {
    // the gauge is not marked ready while the size animates
    gauge.layoutReady = false;
    super.animateToSize(size);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[]{pidId, size, type});
  }

  @Override
  public void updateFromPid() {
    if (pid != null) {
      if (!initialized)
        bindPidDetails(pid);

      // The raw value is converted with the same unit branching as the max value in
      // bindPidDetails, so needle and scale agree.
      double value = pid.getDValue();

      if (pid.supportsImperial() && !pid.isMetricInUse() && pid.isPsiInUse())
        value = UnitConverter.kpaToPsi(pid.getDValue());
      else if (pid.supportsImperial() && !pid.isMetricInUse() && !pid.isPsiInUse())
        value = UnitConverter.toImperial(pid.getImperialUnits(), pid.getUnitsString(), pid.getDValue());

      String formattedValue = BDWidgetUtils.formatValue(pid);
      valueView.setText(formattedValue);
      // For "N/A" the units are hidden and the gauge is zeroed and reset rather than left at its
      // last reading.
      if (formattedValue.equals("N/A")) {
        unitsView.setVisibility(View.GONE);
        gauge.setTargetValue(0);
        gauge.reset();
      } else {
        unitsView.setVisibility(View.VISIBLE);
        gauge.setTargetValue((float) value);
      }

    }
  }

  /**
   * Replaces any previous gauge; removeAllViews clears every child of the container, not only the
   * old gauge. The value reads "-" until the first update.
   */
  public void attachGauge(GaugeView gauge, BDPid pid) {
    if (this.gauge != null) {
      this.gauge = null;
      container.removeAllViews();
    }
    this.gauge = gauge;
    container.addView(gauge);
    bindPidDetails(pid);
    valueView.setText("-");
  }
}
