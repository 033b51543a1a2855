/*
 * Supplies one list row per pid, showing a colour square and a label with the pid's short
 * description, formatted value and units, both drawn in the pid's colour. getView reuses a
 * recycled row if one is passed in, and otherwise builds a new one. It then fills the row from the
 * pid at that position. The constructor keeps the list it is given rather than copying it, so rows
 * show that list's current values each time they are drawn.
 */
package adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybedor.miravik.utils.BDWidgetUtils;
import com.sybedor.miravik.vehicle.BDPid;

import java.util.ArrayList;

/**
 * Legend beside the landscape multi-graph: one row per graphed PID with its line colour, its
 * short description and its latest value in the units in use.
 */
public class PidListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<BDPid> pids;

    public PidListAdapter(Context context, ArrayList pids) {
        this.context = context;
        // A null list becomes an empty one, so getCount returns 0 and no rows are drawn.
        this.pids = pids != null ? pids : new ArrayList<BDPid>();
    }

    @Override
    public int getCount() {
        return pids.size();
    }

    @Override
    public Object getItem(int position) {
        return pids.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        View swatch;
        TextView label;
        // Reuse depends on the child order set in the else branch: the swatch is at index 0 and
        // the label at index 1.
        if (convertView instanceof LinearLayout) {
            row = (LinearLayout) convertView;
            swatch = row.getChildAt(0);
            label = (TextView) row.getChildAt(1);
        } else {
            // The same 4dp value pads the row on every side and sets the gap between swatch and
            // label.
            int pad = BDWidgetUtils.dpToPx(4);
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            swatch = new View(context);
            int side = BDWidgetUtils.dpToPx(10);
            row.addView(swatch, new LinearLayout.LayoutParams(side, side));
            label = new TextView(context);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setPadding(pad, 0, 0, 0);
            row.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        BDPid pid = pids.get(position);
        swatch.setBackgroundColor(pid.getColor());
        label.setTextColor(pid.getColor());
        String value = BDWidgetUtils.formatValue(pid);
        // A pid that supports imperial units shows the unit currently in use; any other pid shows
        // its single fixed unit.
        String units = pid.supportsImperial() ? pid.getActiveUnitsString() : pid.getUnitsString();
        // When the formatted value is "N/A", the units are left off, so the label ends in ": N/A".
        label.setText(pid.getShortDescription() + ": " + value + ("N/A".equals(value) ? "" : " " + units));
        return row;
    }
}
