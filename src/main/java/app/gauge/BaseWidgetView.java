/*
 * Base class for dashboard widgets that wrap an Android View and update from logging callbacks for
 * a single pid id. Matching onPidUpdated and onPidPointAdded calls store the pid and point in
 * fields, then post a WeakRefreshTask to the view's queue, which later calls the subclass's
 * updateFromPid on the UI thread if the widget is still reachable. Sizing turns a BDWidgetSize
 * into multiples of the cell size from BDWidgetUtils. layoutForSize applies the size at once, and
 * animateToSize tweens to it. Both paths end in refreshLayout, directly or from the animation's
 * end callback, so subclasses can rescale their contents.
 */
package app.gauge;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.sybedor.miravik.bdwidget.BDWidgetSize;
import com.sybedor.miravik.bdwidget.BDWidgetType;
import com.sybedor.miravik.utils.BDWidgetUtils;
import com.sybedor.miravik.utils.ChartDataPoint;
import com.sybedor.miravik.vehicle.BDPid;

import app.logging.LoggingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

public abstract class BaseWidgetView implements LoggingListener {
  /**
   * Static, so every widget instance shares it; each postUpdate from any widget overwrites it with
   * the newest task.
   */
  static WeakRefreshTask pendingTask;
  public String pidId;
  public BDWidgetType type;
  public BDWidgetSize size;
  /**
   * Filled by each subclass constructor with the BDWidgetSize values that widget type accepts.
   */
  public ArrayList allowedSizes;
  public View view;
  /**
   * Latest pid and point from a matching listener callback; both stay null until the first match
   * arrives, and subclasses read them in updateFromPid.
   */
  BDPid pid;
  ChartDataPoint dataPoint;

  /**
   * coordinate the resizing of the widget and the layout associated with the
   * size
   */
  private void animateSize(final int startWidth, final int startHeight, final double targetWidth, final double targetHeight) {
    final View target = view;
    // Deltas are truncated to int pixels; for example, a start width of 200 and a target of 400.0
    // give dsw 200.
    final int dsw = (int) (targetWidth - startWidth);
    final int dsh = (int) (targetHeight - startHeight);

    Animation a = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Each frame sets the size to start plus delta times the interpolated fraction; with start
        // 200, dsw 200 and time 0.5 the width is 300.
        target.getLayoutParams().width = startWidth + (int) (dsw * interpolatedTime);
        target.getLayoutParams().height = startHeight + (int) (dsh * interpolatedTime);
        target.requestLayout();
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };

    a.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Subclasses rescale text only after the final size is reached, not on every frame.
        refreshLayout();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });

    // Duration in ms is the pixel change divided by screen density, taken from the width change
    // unless the width is unchanged. For example, dsw 300 at density 2.0 gives 150 ms; if both
    // deltas are 0 the duration is 0.
    if (dsw != 0)
      a.setDuration((int) (Math.abs(dsw) / target.getContext().getResources().getDisplayMetrics().density));
    else
      a.setDuration((int) (Math.abs(dsh) / target.getContext().getResources().getDisplayMetrics().density));

    // Start animation
    target.startAnimation(a);
  }

  /**
   * Posting defers updateFromPid to the view's UI thread; each callback posts a new task, so rapid
   * updates can queue several refreshes.
   */
  private void postUpdate() {
    pendingTask = new WeakRefreshTask(this);
    view.post(pendingTask);
  }

  /**
   * Sets the size in one step with no animation; fractional sizes are truncated.
   */
  private void applySize(double newWidth, double newHeight) {
    view.getLayoutParams().width = (int) newWidth;
    view.getLayoutParams().height = (int) newHeight;
    view.requestLayout();
  }

  abstract public void bindPid(BDPid pid);

  @Override
  abstract public boolean equals(Object o);

  abstract public void refreshLayout();

  @Override
  abstract public int hashCode();

  @Override
  public void onPidUpdated(BDPid pid) {
    // Updates for other pids are ignored; Objects.equals lets a null pidId pass without throwing,
    // but it never matches a non-null id.
    if (Objects.equals(pidId, pid.getId())) {
      this.pid = pid;
      postUpdate();
    }
  }

  @Override
  public void onPidPointAdded(BDPid pid, ChartDataPoint point) {
    // Same filter as onPidUpdated, and it also keeps the new point for subclasses that plot
    // history.
    if (Objects.equals(pidId, pid.getId())) {
      this.pid = pid;
      this.dataPoint = point;
      postUpdate();
    }
  }

  abstract public void updateFromPid();

  public void animateToSize(BDWidgetSize size) {
    this.size = size;
    // Start sizes are the view's current measured size, which is 0 before the first layout pass.
    int startHeight = view.getHeight();
    int startWidth = view.getWidth();

    int cellSize = BDWidgetUtils.getCellSize(view.getContext());
    switch (this.size) {
      case BDWidgetSize2x1:
        animateSize(startWidth, startHeight, 2 * cellSize, cellSize);
        break;
      case BDWidgetSize2x2:
        animateSize(startWidth, startHeight, 2 * cellSize, 2 * cellSize);
        break;
      case BDWidgetSize3x3:
        animateSize(startWidth, startHeight, 3 * cellSize, 3 * cellSize);
        break;
      case BDWidgetSize4x1:
        animateSize(startWidth, startHeight, 4 * cellSize, cellSize);
        break;
      case BDWidgetSize4x2:
        animateSize(startWidth, startHeight, 4 * cellSize, 2 * cellSize);
        break;
      case BDWidgetSize4x3:
        animateSize(startWidth, startHeight, 4 * cellSize, 3 * cellSize);
        break;
      case BDWidgetSize4x4:
        animateSize(startWidth, startHeight, 4 * cellSize, 4 * cellSize);
        break;
      case BDWidgetSize6x1:
        animateSize(startWidth, startHeight, 6 * cellSize, cellSize);
        break;
      case BDWidgetSize6x2:
        animateSize(startWidth, startHeight, 6 * cellSize, 2 * cellSize);
        break;
      case BDWidgetSize6x6:
        animateSize(startWidth, startHeight, 6 * cellSize, 6 * cellSize);
        break;
      // Any size not listed falls back to 2x2 by recursion, which also overwrites this.size with
      // 2x2.
      default:
        animateToSize(BDWidgetSize.BDWidgetSize2x2);
    }
  }

  public void layoutForSize(BDWidgetSize size) {
    int cellSize = BDWidgetUtils.getCellSize(view.getContext());
    this.size = size;

    switch (size) {
      case BDWidgetSize2x1:
        applySize(2 * cellSize, cellSize);
        break;
      case BDWidgetSize2x2:
        applySize(2 * cellSize, 2 * cellSize);
        break;
      case BDWidgetSize3x3:
        applySize(3 * cellSize, 3 * cellSize);
        break;
      case BDWidgetSize4x1:
        applySize(4 * cellSize, cellSize);
        break;
      case BDWidgetSize4x2:
        applySize(4 * cellSize, 2 * cellSize);
        break;
      case BDWidgetSize4x3:
        applySize(4 * cellSize, 3 * cellSize);
        break;
      case BDWidgetSize4x4:
        applySize(4 * cellSize, 4 * cellSize);
        break;
      case BDWidgetSize6x1:
        applySize(6 * cellSize, cellSize);
        break;
      case BDWidgetSize6x2:
        applySize(6 * cellSize, 2 * cellSize);
        break;
      case BDWidgetSize6x6:
        applySize(6 * cellSize, 6 * cellSize);
        break;
      // In the fallback case refreshLayout runs twice, once inside the recursive call and once
      // after the switch.
      default:
        layoutForSize(BDWidgetSize.BDWidgetSize2x2);
    }
    refreshLayout();
  }

  public static class WeakRefreshTask implements Runnable {
    // holds the widget weakly so a posted update does not keep it alive
    final WeakReference ref;

    public WeakRefreshTask(BaseWidgetView target) {
      this.ref = new WeakReference(target);
    }

    @Override
    public void run() {
      // Does nothing once the widget has been garbage collected, so a late task after teardown is
      // dropped.
      if (this.ref.get() != null) {
        ((BaseWidgetView) this.ref.get()).updateFromPid();
      }
    }
  }
}
