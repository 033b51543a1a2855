/*
 * Renders each Mode6TestResult as one list row showing a title, an ID, a status icon and colour,
 * and the minimum, maximum and measured values. Each getView call inflates a new row and fills it
 * straight from the result at that position. The raw flag set through setRaw is pushed into each
 * result with useRaw just before its values are formatted, so a change only shows in rows bound
 * after it.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybedor.miravik.R;
import com.sybedor.miravik.activities.scan.Mode6TestResult;

import java.util.ArrayList;

public class Mode6ResultAdapter extends ArrayAdapter {
    protected LayoutInflater inflater;
    /**
     * Holds the same list that was passed to the superclass, so the positions here match the
     * positions the ArrayAdapter reports.
     */
    protected ArrayList results;
    private Context context;
    /**
     * Starts false until setRaw is called. It is read at bind time, so rows already on screen keep
     * their old formatting until they are bound again.
     */
    protected boolean raw;

    public Mode6ResultAdapter(Context c, ArrayList<Mode6TestResult> results){
        super(c,0,results);
        this.context = c;
        this.results = results;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setRaw(boolean raw){
        this.raw = raw;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // The list is a raw type, so each element is cast here to Mode6TestResult.
        Mode6TestResult result = (Mode6TestResult) results.get(position);
        if(result != null){
            // A fresh row is inflated on every call and the passed convertView is replaced rather
            // than reused.
            convertView = inflater.inflate(R.layout.mode6_result_item, null);
            TextView title = convertView.findViewById(R.id.txtMode6Unit);
            TextView id = convertView.findViewById(R.id.txtMode6ID);
            TextView status = convertView.findViewById(R.id.txtMode6Status);
            TextView data = convertView.findViewById(R.id.txtMode6Data);
            ImageView icon = convertView.findViewById(R.id.imgStatusIcon);
            TextView min = convertView.findViewById(R.id.txtMinVal);
            TextView max = convertView.findViewById(R.id.txtMaxVal);
            TextView unit = convertView.findViewById(R.id.txtUnit);
            int color,resId;
            String temp, tid;

            // Test name/title
            if(result.isCan())
                temp = result.getMidDescription();
            else {
                tid = result.getFormattedTID();
                // For non-CAN results, TIDs formatted exactly as "0B" or "0C" show the mode6_NA
                // string instead of a description. The test is an exact string match, so it
                // depends on the form getFormattedTID returns.
                if(tid.equals("0B") || tid.equals("0C")){
                    temp = context.getString(R.string.mode6_NA);
                } else {
                    temp = result.getTidDescription();
                }
            }
            title.setText(temp);

            // Test status
            switch(result.getStatus()){
                case MODE6_STATUS_PASS:
                    resId = R.drawable.passed;
                    color = context.getResources().getColor(R.color.mode6_pass,null);
                    break;
                case MODE6_STATUS_INCOMPLETE:
                    resId = R.drawable.incomplete;
                    color = context.getResources().getColor(R.color.mode6_default,null);
                    break;
                case MODE6_STATUS_FAIL:
                    resId = R.drawable.failed;
                    color = context.getResources().getColor(R.color.mode6_fail,null);
                    break;
                default:
                    resId = R.drawable.na;
                    color = context.getResources().getColor(R.color.mode6_default,null);
                    break;
            }

            status.setTextColor(color);
            unit.setSelected(true);
            icon.setImageResource(resId);

            // Prepare cell
            id.setText(result.getFormattedId());
            // CAN results put their TID description in the unit field, while other results show
            // the fixed test-unit string.
            if(result.isCan())
                unit.setText(result.getTidDescription());
            else
                unit.setText(R.string.testUnit_tst);
            // This must run before the print calls below, because they format according to this
            // mode. The flag stays set on the shared result object afterwards.
            result.useRaw(this.raw);

            temp = result.printFormattedDataMax();
            max.setText(temp);
            temp = result.printFormattedDataMin();
            min.setText(temp);
            temp = result.printFormattedDataResultWithUnits();
            data.setText(temp);
            // The value text takes the same status colour as the status label.
            data.setTextColor(color);

            // Allow scrolling
            max.setSelected(true);
            min.setSelected(true);
            data.setSelected(true);
        }
        return convertView;
    }

}
