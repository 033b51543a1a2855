/*
 * Shows a pid's formatted value as text with units, a tinted icon and a description. Pid details
 * such as units, tint and description are bound once, by bindPid or lazily by the first
 * updateFromPid. Later updates only rewrite the value and hide the units while it reads "N/A".
 * refreshLayout, called by the base sizing methods, rescales the value, units and description text
 * from the base dimension and text scale in BDWidgetUtils.
 */
package app.gauge;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybedor.miravik.R;
import com.sybedor.miravik.bdwidget.BDWidgetSize;
import com.sybedor.miravik.bdwidget.BDWidgetType;
import com.sybedor.miravik.utils.BDWidgetUtils;
import com.sybedor.miravik.vehicle.BDPid;

import java.util.ArrayList;
import java.util.Arrays;

public class DigitalWidgetView extends BaseWidgetView {
  LinearLayout container;
  ImageView iconView;
  TextView valueView;
  TextView unitsView;
  TextView descriptionView;
  String description;
  String shortDescription;
  /**
   * Set by bindPidDetails so updateFromPid binds the details only on its first run.
   */
  boolean initialized = false;

  /**
   * Child views are looked up once here, so the passed view must already hold the dw_ ids and the
   * digital_widget_container id.
   */
  public DigitalWidgetView(View container) {
    view = container;
    type = BDWidgetType.DIGITAL;
    size = BDWidgetUtils.getDefaultSize(type);

    allowedSizes = new ArrayList<>(Arrays.asList(BDWidgetSize.BDWidgetSize4x1, BDWidgetSize.BDWidgetSize4x2, BDWidgetSize.BDWidgetSize2x2, BDWidgetSize.BDWidgetSize2x1));
    descriptionView = view.findViewById(R.id.dw_description);
    valueView = view.findViewById(R.id.dw_value);
    iconView = view.findViewById(R.id.dw_icon);
    unitsView = view.findViewById(R.id.dw_units);
    this.container = view.findViewById(R.id.digital_widget_container);
  }

  private void bindPidDetails(BDPid pid) {
    initialized = true;
    // Imperial-capable pids show the active units string, which follows the current unit choice;
    // others show their fixed units.
    if (pid.supportsImperial())
      unitsView.setText(pid.getActiveUnitsString());
    else
      unitsView.setText(pid.getUnitsString());

    // MULTIPLY tints the icon drawable by multiplying its colours with the pid colour.
    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(pid.getColor(), PorterDuff.Mode.MULTIPLY);
    iconView.getDrawable().setColorFilter(colorFilter);
    shortDescription = pid.getShortDescription();
    description = pid.getDescription();
    fitDescription(BDWidgetUtils.getBaseDimension(), BDWidgetUtils.getTextScale());

    // The 4 dp upward shift is kept only when it reaches 10 px; below that the icon gets no shift.
    int spaceToAdjustUp = BDWidgetUtils.dpToPx(4);
    if (spaceToAdjustUp < 10)
      spaceToAdjustUp = 0;

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
      BDWidgetUtils.dpToPx(110),
      BDWidgetUtils.dpToPx(120));

    params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
    // A negative top margin moves the icon up by spaceToAdjustUp pixels.
    params.setMargins(0, spaceToAdjustUp * -1, 0, 0);
    iconView.setLayoutParams(params);
  }

  private void fitDescription(float dim, float scale) {
    // Text size is dim/15/scale in sp; for example, dim 300 at scale 1 gives 20 sp.
    float adjustedDim = dim / 15 / scale;
    descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, adjustedDim);

    if (shortDescription != null && description != null) {
      TextPaint paint = descriptionView.getPaint();
      float width = paint.measureText(description);
      // Before layout the width is 0, so the full description is used until a later refreshLayout
      // can measure against a real width.
      int viewWidth = view.getWidth();
      if (viewWidth != 0 && width > viewWidth)
        descriptionView.setText(shortDescription);
      else
        descriptionView.setText(description);
    }
  }

  private void sizeUnits(float dim, float scale) {
    // Units text is dim/12/scale and the top margin is dim/8. For 4x2 the per-size dimension is
    // used instead, with /9 and /7. For example, dim 240 at scale 1 gives 20 sp and a 30 px
    // margin.
    float adjustedDim = dim / 12 / scale;
    float margin = dim * 3 / 24;
    if (size == BDWidgetSize.BDWidgetSize4x2) {
      float adjustedSize = BDWidgetUtils.getDimensionForSize(size);
      adjustedDim = adjustedSize / 9 / scale;
      margin = adjustedSize * 1 / 7;
    }

    // The sp size is truncated to a whole number.
    unitsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) adjustedDim);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
    params.setMargins(0, (int) margin, 0, 0);
    unitsView.setLayoutParams(params);
  }

  private void sizeValue(float dim, float scale) {
    // Value text is dim/4.5/scale, truncated below; for example, dim 270 at scale 1 gives 60 sp.
    double adjustedDim = dim / 4.5;
    adjustedDim = adjustedDim / scale;
    valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) adjustedDim);
  }

  @Override
  public void bindPid(BDPid pid) {
    bindPidDetails(pid);

    // Pids unsupported in this session show "-" in place of a value.
    if (pid.isSupportedThisSession()) {
      String value = BDWidgetUtils.formatValue(pid);
      valueView.setText(value);
    } else {
      valueView.setText("-");
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DigitalWidgetView))
      return false;
    DigitalWidgetView other = (DigitalWidgetView) o;
    // Equality uses pidId, type and size, the same fields hashed below; pidId must be non-null on
    // this instance.
    return pidId.equals(other.pidId) && type.equals(other.type) && size.equals(other.size);
  }

  @Override
  public void refreshLayout() {
    float dim = BDWidgetUtils.getBaseDimension();
    float scale = BDWidgetUtils.getTextScale();
    // Each step reads the same dimension and scale, so all three texts scale together.
    sizeValue(dim, scale);
    sizeUnits(dim, scale);
    fitDescription(dim, scale);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[]{pidId, size, type});
  }

  @Override
  public void updateFromPid() {
    // No-op until a matching pid callback has set the pid field.
    if (pid != null) {
      if (!initialized)
        bindPidDetails(pid);

      String value = BDWidgetUtils.formatValue(pid);
      valueView.setText(value);
      // The units are hidden while the value is N/A and shown again otherwise.
      if (value.equals("N/A"))
        unitsView.setVisibility(View.GONE);
      else
        unitsView.setVisibility(View.VISIBLE);
    }
  }
}
