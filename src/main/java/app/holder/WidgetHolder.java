/*
 * RecyclerView holder that wraps one dashboard widget, chosen by type, and forwards data and
 * lifecycle calls to it. The constructor builds a digital, gauge, graph or textual widget on the
 * item view. PID updates and new chart points from the logging listener pass straight through to
 * the widget, as do bind, resize and label changes. Equality and hashing defer to the widget, and
 * pause and resume reach the chart view only for graph widgets.
 */
package app.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sybedor.miravik.R;
import com.sybedor.miravik.bdwidget.BDWidgetSize;
import com.sybedor.miravik.bdwidget.BDWidgetType;
import com.sybedor.miravik.utils.ChartDataPoint;
import com.sybedor.miravik.vehicle.BDPid;
import com.rentavan.charts.ChartView;

import java.util.Arrays;

import app.gauge.BaseWidgetView;
import app.gauge.DigitalWidgetView;
import app.gauge.GaugeWidgetView;
import app.gauge.GraphWidgetView;
import app.gauge.TextualWidget;
import app.logging.LoggingListener;

public class WidgetHolder extends RecyclerView.ViewHolder implements LoggingListener {

    public BaseWidgetView widget;

    public WidgetHolder(View itemView, BDWidgetType type) {

        super(itemView);

        // A type outside these four cases leaves widget null, and every later call on this holder
        // then fails.
        switch (type) {
            case DIGITAL:
                widget = new DigitalWidgetView(itemView);
                break;

            case GAUGE:
                widget = new GaugeWidgetView(itemView);
                break;

            case GRAPH:
                widget = new GraphWidgetView(itemView);
                break;

            case TEXTUAL:
                widget = new TextualWidget(itemView);
                break;
        }
    }

    @Override
    public void onPidUpdated(BDPid pid) {
        widget.onPidUpdated(pid);
    }

    @Override
    public void onPidPointAdded(BDPid pid, ChartDataPoint point) {
        widget.onPidPointAdded(pid,point);
    }

    public void bind(BDPid pid) {
        widget.bindPid(pid);
    }

    public BDWidgetType getWidgetType() {
        return widget.type;
    }

    @Override
    public boolean equals(Object obj) {

        if(!(obj instanceof WidgetHolder)) {
            return false;
        }

        WidgetHolder holder = (WidgetHolder) obj;
        // Two holders match when their widgets are equal and share a type. For textual widgets,
        // that means the same PID id, type and size.
        return(widget.equals(holder.widget) && widget.type == holder.widget.type);
    }

    public BDWidgetSize getWidgetSize() {
        return widget.size;
    }

    public void pause() {

        // Only graph widgets get the chart pause and resume; other types do nothing here.
        if(widget.type == BDWidgetType.GRAPH) {
            ((ChartView)itemView.findViewById(R.id.chart)).onPause();
        }
    }

    public void setSize(BDWidgetSize newSize) {
        widget.animateToSize(newSize);
    }

    @Override
    public int hashCode() {
        // The hash comes from the widget's hash, matching equals, which also defers to the widget.
        return Arrays.hashCode(new Object[]{widget.hashCode()});
    }

    public void resume() {

        if(widget.type == BDWidgetType.GRAPH) {
            ((ChartView)itemView.findViewById(R.id.chart)).onResume();
        }
    }

    public void setLabel(String label) {
        // pidId feeds the textual widget's equals and hashCode, so a new label changes how this
        // holder compares and hashes.
        widget.pidId = label;
    }

    public void changeSize(BDWidgetSize newSize) {
        widget.layoutForSize(newSize);
    }
}
