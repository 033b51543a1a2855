/*
 * Feeds an ExpandableListView from a map of group key to a list of BDPid objects, with groups
 * ordered by sorted key. A group with more than one PID shows a header, described from a built-in
 * table of mode 01 keys, and expands to one row per PID. A single-PID group draws that PID's row
 * straight in the group slot and consumes group clicks, so a tap does not expand it. Each PID row
 * shows the description, the mode and PID in hex, and the supported status while a connection is
 * alive. It also shows icons chosen from the selection and support flags, and its clickable areas
 * carry the PID id for the shared listener. Recycled views are checked by their "HEADER" or
 * "CHILD" tag before reuse.
 */
package app.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import connection.ConnectionManager;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.BDPid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PidListAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener
{
    private Context context;
    /**
     * Raw map whose values are cast to ArrayList of BDPid; keys must be Strings, since the
     * constructor copies them into a String array.
     */
    private HashMap pidsByGroup;
    /**
     * Sorted snapshot of the map keys taken in the constructor; group positions index into it.
     */
    private List groupNames;
    View.OnClickListener clickListener;
    /**
     * Filled by lookupDescription on its first call.
     */
    Map descriptions;

    public PidListAdapter(View.OnClickListener listener, Context context, HashMap pidsByGroup)
    {
        this.context = context;
        this.pidsByGroup = pidsByGroup;

        // Keys are copied into a presized array and sorted in String order, so "0114" and "0106"
        // give groups "0106" then "0114", and "011A" sorts after "0119".
        Set<String> keys = pidsByGroup.keySet();
        String[] keyArray = new String[pidsByGroup.size()];
        keyArray = keys.toArray(keyArray);

        Arrays.sort(keyArray);
        this.groupNames = new ArrayList(Arrays.asList(keyArray));
        clickListener = listener;
    }

    private ArrayList getPidsForGroup(int groupPosition)
    {
        // Resolves the position to its key first, then fetches that key's PID list.
        return (ArrayList) pidsByGroup.get(getGroup(groupPosition));
    }

    /*** Creates a custom view for both child and header views
     */
    private View createChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent, boolean isCompound)
    {
        // Reuse the view if it is not for a header
        if(convertView == null || convertView.getTag().equals( "HEADER" ))
        {
            // A recycled header layout has different views, so it is replaced. Every view inflated
            // in this class gets a tag, so getTag is non-null on reuse.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate( R.layout.pid_child_row, null );
            convertView.setTag( "CHILD" );
            TextView inflatedCode = convertView.findViewById(R.id.pid_code);
            // Stores the layout's original code colours on the view, so a connected redraw can
            // restore them after the disconnected yellow.
            inflatedCode.setTag(R.id.pid_code, inflatedCode.getTextColors());
        }

        // Retrieve list item content
        BDPid monitor = (BDPid) getPidsForGroup(groupPosition).get(childPosition);

        TextView name = convertView.findViewById(R.id.pid_title);
        name.setText(monitor.getDescription());
        TextView codeView = convertView.findViewById(R.id.pid_code);
        String compoundStatus;

        // While connected, the status text and name colour follow support and the code colour is
        // restored. While disconnected, the code turns yellow and no status is added.
        if(ConnectionManager.getInstance() != null && ConnectionManager.getInstance().isConnectionAlive())
        {

            if(monitor.isSupported())
                compoundStatus = BDApplication.getAppResources().getString(R.string.pid_detail_supported_status).toUpperCase();
            else
                compoundStatus = BDApplication.getAppResources().getString(R.string.pid_detail_unsupported_status);

            int color = R.color.lightGray;
            if(monitor.isSupported())
            {
                color = R.color.MiraVikBlue;
            }
            name.setTextColor(BDApplication.getAppContext().getResources().getColor(color));
            codeView.setTextColor((ColorStateList) codeView.getTag(R.id.pid_code));
        }
        else
        {
            codeView.setTextColor(BDApplication.getAppResources().getColor(R.color.RaceYellow));
            compoundStatus = "";
        }

        String code;
        try
        {
            // %02X prints each value as two-digit upper-case hex, so mode 1 and PID 12 give "PID:
            // 01 0C", followed by " - SUPPORTED" style status when connected.
            code = String.format("PID: %02X %02X", monitor.getMode(), monitor.getPid());
        } catch(NumberFormatException nfe){
            code = "PID: Unknown" + " - " + compoundStatus;
            LvmLogger.logError("Error formatting number");
        }
        if(compoundStatus.length() > 0)
        {
            code += " - " + compoundStatus;
        }
        codeView.setText(code);

        // Icon resources depend on the selection and support state
        int buttonIcon = 2131231178;
        int statusIcon;

        if(monitor.isSelected())
        {
            if(!monitor.isSupported())
                statusIcon = 2131231599;
            else
            {
                statusIcon = 2131231596;
                buttonIcon = 2131231176;
            }
        }
        else
        {
            if(!monitor.isSupported())
            {
                statusIcon = 2131231598;
            }
            else
            {
                statusIcon = 2131231597;
                buttonIcon = 2131231176;
            }
        }

        ImageView statusView = convertView.findViewById(2131363200);
        ImageView buttonView = convertView.findViewById(2131363123);

        // The PID id is tagged on the status icon as well as on both clickable areas below.
        statusView.setTag(monitor.getId());


        ConstraintLayout compoundPidActionGroup = convertView.findViewById(R.id.pid_action_group);
        compoundPidActionGroup.setOnClickListener(clickListener);

        // Highlight rows that belong to a group of several PIDs
        if(isCompound)
        {
            // Multi-PID child rows get a dark gray background on both areas; single-PID rows in
            // the group slot skip this.
            compoundPidActionGroup.setBackgroundColor(BDApplication.getAppContext().getResources().getColor(R.color.DarkGray));
            ConstraintLayout detailGroup = convertView.findViewById(R.id.pid_detail);
            detailGroup.setBackgroundColor(BDApplication.getAppContext().getResources().getColor(R.color.DarkGray));
        }

        statusView.setImageResource(statusIcon);
        buttonView.setImageResource(buttonIcon);

        compoundPidActionGroup.setOnClickListener(clickListener);
        compoundPidActionGroup.setTag(monitor.getId());

        // The detail area also carries the PID id and the listener, so a tap on either area
        // identifies the same PID.
        compoundPidActionGroup = convertView.findViewById(R.id.pid_detail);
        compoundPidActionGroup.setTag(monitor.getId());
        compoundPidActionGroup.setOnClickListener(clickListener);

        return convertView;
    }

    /*** Looks up a description for a mode 1 PID.  Only works for Mode 1 PIDs
     * @param shortName - the PID
     * @return - English description
     */
    private String lookupDescription(String shortName)
    {
        if(descriptions == null)
        {
            descriptions = new HashMap();
            descriptions.put("0106", "01 06 - Short Term Fuel Trim B1/3");
            descriptions.put("0107", "01 07 - Long Term Fuel Trim B1/3");
            descriptions.put("0108", "01 08 - Short Term Fuel Trim B2/4");
            descriptions.put("0109", "01 09 - Long Term Fuel Trim B2/4");

            descriptions.put("0114", "01 14 - Bank 1 Sensor 1");
            descriptions.put("0115", "01 15 - Bank 1 Sensor 2");
            descriptions.put("0116", "01 16 - Bank 1/2 Sensor 3/1");
            descriptions.put("0117", "01 17 - Bank 1/2 Sensor 4/2");

            descriptions.put("0118", "01 18 - Bank 2/3 Sensor 1/1");
            descriptions.put("0119", "01 19 - Bank 2/3 Sensor 2/2");
            descriptions.put("011A", "01 1A - Bank 2/4 Sensor 3/1");
            descriptions.put("011B", "01 1B - Bank 2/4 Sensor 4/2");



            // --- Wide Range PIDs
            descriptions.put("0124", "01 24 - Wide Range 02S");
            descriptions.put("0125", "01 25 - Wide Range 02S");
            descriptions.put("0126", "01 26 - Wide Range 02S");
            descriptions.put("0127", "01 27 - Wide Range 02S");
            descriptions.put("0128", "01 28 - Wide Range 02S");
            descriptions.put("0129", "01 29 - Wide Range 02S");
            descriptions.put("012A", "01 2A - Wide Range 02S");
            descriptions.put("012B", "01 2B - Wide Range 02S");

            descriptions.put("0134", "01 34 - Wide Range 02S");
            descriptions.put("0135", "01 35 - Wide Range 02S");
            descriptions.put("0136", "01 36 - Wide Range 02S");
            descriptions.put("0137", "01 37 - Wide Range 02S");
            descriptions.put("0138", "01 38 - Wide Range 02S");
            descriptions.put("0139", "01 39 - Wide Range 02S");
            descriptions.put("013A", "01 3A - Wide Range 02S");
            descriptions.put("013B", "01 3B - Wide Range 02S");

            descriptions.put("0155", "01 55 - Short Term Secondary O2 Sensor Fuel Trim");
            descriptions.put("0156", "01 56 - Long Term Secondary O2 Sensor Fuel Trim");
            descriptions.put("0157", "01 57 - Short Term Secondary O2 Sensor Fuel Trim");
            descriptions.put("0158", "01 58 - Long Term Secondary O2 Sensor Fuel Trim");

            descriptions.put("0164", "01 64 - Engine Percent Torque Data");

            descriptions.put("0166", "01 66 - Mass Air Flow Sensor");
            descriptions.put("0167", "01 67 - Engine Coolant Temperature");
            descriptions.put("0168", "01 68 - Intake Air Temperature Sensor");
            descriptions.put("0169", "01 69 - Commanded EGR and EGR Error");

            descriptions.put("016A", "01 6A - Commanded Diesel Intake Air Flow Control and Relative Intake Air Flow Position");
            descriptions.put("016B", "01 6B - Exhaust Gas Recirculation Temperature");
            descriptions.put("016C", "01 6C - Commanded Throttle Actuator Control and Relative Throttle Position");
            descriptions.put("016D", "01 6D - Fuel Pressure Control System");
            descriptions.put("016E", "01 6E - Injection Pressure Control System");
            descriptions.put("016F", "01 6F - Turbocharger Compressor Inlet Pressure");

            descriptions.put("0170", "01 70 - Boost Pressure Control");
            descriptions.put("0171", "01 71 - Variable Geometry Turbo Control");
            descriptions.put("0172", "01 72 - Wastegate Control");
            descriptions.put("0173", "01 73 - Exhaust Pressure");
            descriptions.put("0174", "01 74 - Turbocharger RPM");
            descriptions.put("0175", "01 75 - Turbocharger A Temperature");

            descriptions.put("0176", "01 76 - Turbocharger B Temperature");
            descriptions.put("0177", "01 77 - Charge Air Cooler Temperature (CACT)");
            descriptions.put("0178", "01 78 - Exhaust Gas Temperature (EGT) Bank 1");
            descriptions.put("0179", "01 79 - Exhaust Gas Temperature (EGT) Bank 2");

            descriptions.put("017A", "01 7A - Diesel Particulate Filter (DPF) Bank 1");
            descriptions.put("017B", "01 7B - Diesel Particulate Filter (DPF) Bank 2");
            descriptions.put("017C", "01 7C - Diesel Particulate Filter (DPF) Temperature");

            descriptions.put("0183", "01 83 - NOx Sensor");
            descriptions.put("0185", "01 85 - NOx Control System");
            descriptions.put("0186", "01 86 - Particulate Matter (PM) Sensor");
            descriptions.put("0187", "01 87 - Intake Manifold Absolute Pressure");
            descriptions.put("0188", "01 88 - SCR inducement system actual state");

            descriptions.put("018B", "01 8B - Diesel Aftertreatment Status");
            descriptions.put("018C", "01 8C - O2 Sensor (Wide Range)");
            descriptions.put("018F", "01 8F - Particulate Matter (PM) Sensor Output");

            descriptions.put("0198", "01 98 - Exhaust Gas Temperature (EGT) Bank 1");
            descriptions.put("0199", "01 99 - Exhaust Gas Temperature (EGT) Bank 2");
            descriptions.put("019C", "01 9C - O2 Sensor (Wide Range)");
        }

        String toReturn;
        // Return the PID's description if defined, otherwise a default hint
        if(descriptions.containsKey(shortName))
        {
            toReturn = (String) descriptions.get(shortName);
        }
        else
        {
            toReturn = "Tap to Expand/Contract";
        }
        return toReturn;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getPidsForGroup(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Positions serve as ids; hasStableIds returns false, so the list does not treat them as
        // stable.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // Rows reached through expansion always belong to a multi-PID group, so they are drawn as
        // compound.
        return createChildView(groupPosition, childPosition, isLastChild, convertView, parent, true);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getPidsForGroup(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // Counts map entries rather than the name snapshot.
        return pidsByGroup.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // More than one PID gives an expandable header; otherwise the group slot shows the sole
        // PID's row at index 0, not compound.
        int mapSize = ((ArrayList)pidsByGroup.get(groupNames.get( groupPosition ))).size();
        if(mapSize > 1 )
        {
            String headerTitle = (String) getGroup(groupPosition);
            // Reuse the view if it is not for a child
            if (convertView == null || convertView.getTag().equals("CHILD"))
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.pid_header_row, null);
                convertView.setTag("HEADER");
            }

            // Adjust disclosure triangle
            ImageView disclosure = convertView.findViewById(R.id.header_disclosure);
            if (isExpanded)
            {
                disclosure.setImageResource(R.drawable.expander_open_holo_light);
            }
            else
            {
                disclosure.setImageResource(R.drawable.expander_close_holo_light);
            }

            TextView title = convertView.findViewById(R.id.pid_description);
            // The group key doubles as the lookup key into the mode 01 description table.
            title.setText(lookupDescription(headerTitle));
            return convertView;
        }
        else
        {
            return createChildView(groupPosition, 0, true, convertView, parent, false);
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
    {
        boolean wasConsumed = false;
        // Multi-PID groups return false so the list toggles them; groups with one or no PID return
        // true, consuming the tap so the row that stands in for the group does not expand.
        if((( ArrayList ) pidsByGroup.get( groupNames.get( groupPosition ) )).size() > 1 )
        {
            wasConsumed = false;
        }
        else
        {
            wasConsumed = true;
        }
        return wasConsumed;
    }
}
