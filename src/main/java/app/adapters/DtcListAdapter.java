/*
 * Feeds an ExpandableListView with one group per diagnostic module in the supplied list. Each
 * group has one child row per trouble code, plus one final action row. Group rows show a
 * count-and-kind title built from the module's description and code list. Code rows show the code,
 * trimmed at a hyphen or "_v_" marker, above a description. When the module supplies no
 * description, one is built through resolveDescription and ModuleStrings, and a status is prefixed
 * when one exists. Action rows and per-code info areas are tagged and handed to the one shared
 * click listener. The modules list is kept by reference, so its later contents are what the
 * adapter reads.
 */
package app.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import obd.VinManufacturerLookup;

import callbacks.ModuleStrings;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.VehicleSettings;
import com.sybedor.miravik.vehicle.VinInfoManager;
import com.sybedor.core.interfaces.IEnhancedModule;
import com.sybedor.core.vehicle.BusType;
import com.sybedor.core.vehicle.Manufacturer;

import java.util.ArrayList;
import java.util.List;

import di.AppComponent;

public class DtcListAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener
{
    /**
     * Raw list whose elements are cast to IEnhancedModule at each use; group positions index
     * straight into it.
     */
    private ArrayList modules;
    private Context context;
    /**
     * Null unless the five-argument constructor is used; when set, getVehicleLabel derives the
     * label from it instead of the stored VIN.
     */
    private String manufacturerCode;
    /**
     * When false, the final row of each group is still inflated but gets no title, icon, tag or
     * click handling.
     */
    private boolean showActions = true;
    /**
     * Shared by the action rows and the per-code info areas; receivers tell them apart by the tag
     * keys set in getChildView.
     */
    View.OnClickListener clickListener;
    /**
     * Supplies all code descriptions in this class, through buildSignature and lookupString.
     */
    ModuleStrings descriptionLookup;

    public DtcListAdapter( View.OnClickListener listener, Context context, ArrayList modules, String manufacturerCode, boolean showActions )
    {
        // Delegates first so context, list, listener and lookup are set before the two extra
        // fields are assigned.
        this( listener, context, modules );
        this.showActions = showActions;
        this.manufacturerCode = manufacturerCode;
    }


    public DtcListAdapter( View.OnClickListener listener, Context context, ArrayList modules)
    {
        this.context = context;
        this.modules = modules;
        clickListener = listener;
        // Fetched once per adapter from the app component.
        descriptionLookup = AppComponent.getInstance().getComponent().getModuleStrings();
    }

    /**
     * Called for every group row, because getGroupView inflates a fresh row each time and the icon
     * must match the current expansion state.
     */
    private void setHeaderIcon(boolean isExpanded, ImageView imageView)
    {
        // Adjust disclosure triangle
        if(isExpanded)
        {
            imageView.setImageResource(R.drawable.expander_open_holo_light);

        }
        else
        {
            imageView.setImageResource(R.drawable.expander_close_holo_light);
        }
    }


    /*** Returns the status at the position, or an empty string if there is none
     * or it only names the kind of code.
     */
    private String getStatusAt(int position, List statusList)
    {
        // A status list shorter than the code list gives "", which callers treat as no status.
        String status = "";

        if( position < statusList.size() )
            status = ( String ) statusList.get( position );

        // Entries that only name the list kind are blanked because the group title already states
        // it; "Pending" becomes "", and so does any text containing one of the three words.
        if( isStatusCode( status ) )
            status = "";

        return status;
    }

    /**
     * Starts from the stored VIN; with a manufacturer code it becomes the VinInfoManager name, and
     * then the Manufacturer's toString if the lookup finds a match. The result is the context
     * passed to buildSignature.
     */
    private String getVehicleLabel()
    {

        String vinVehicle = VehicleSettings.getInstance().getVin();

        if( manufacturerCode != null )
        {
            vinVehicle = VinInfoManager.getInstance().getManufacturerName( manufacturerCode );

            VinManufacturerLookup lookup = new VinManufacturerLookup( context );
            Manufacturer manufacturer = lookup.lookupManufacturer( manufacturerCode );
            // Without a match the VinInfoManager name is kept.
            if( lookup.isFound() )
            {
                vinVehicle = manufacturer.toString();
            }
        }

        return vinVehicle;
    }

    /**
     * Builds the text under a code: the module's own description entry, or resolveDescription when
     * that is empty, then a status prefix. For example, description "Misfire" with status "Stored"
     * gives "Status: Stored • Misfire".
     */
    private String getChildDescription(int groupPosition, int childPosition)
    {
        String childText = "";

        if( modules.size() < groupPosition )
            return childText;

        IEnhancedModule module = (IEnhancedModule)modules.get(groupPosition);

        List dtcList = module.getCodeList();
        List descriptionList = module.getDescriptionList();
        List statusList = module.getStatusList();

        String code;

        // A missing code entry is logged and replaced by "P0000", so the description lookup below
        // still has a code.
        try {
            code = (String)dtcList.get(childPosition);
        }
        catch (Exception e)
        {
            LvmLogger.logError("ERROR GETTING CODE FOR POSITION (This shouldn't happen): " + groupPosition);
            code = "P0000";
        }

        // A short or missing description list leaves childText as "", which sends the code through
        // resolveDescription.
        try
        {
            childText = ( String ) descriptionList.get( childPosition );
        }catch (Exception e){

            LvmLogger.logError("No Description found for code: " + code);
        }

        if(  childText.isEmpty()  )
        {
            childText = resolveDescription(module, code, childText);
        }


        String status = getStatusAt( childPosition, statusList );

        if( !status.isEmpty() )
        {
            childText = "Status: " + status + " \u2022 " + childText;

        }

        return childText;
    }

    /**
     * Appends the description to the code count. Descriptions naming Pending, Confirmed or
     * Permanent Code are pluralised with "s"; others get "code" or "codes". Three codes under
     * "Confirmed Code" give "3 Confirmed Codes", and zero codes under "Engine" give "0 Engine
     * codes". An out-of-range position gives "".
     */
    private String getGroupTitle(int groupPosition)
    {
        String title = "";

        if( groupPosition < modules.size() )
        {
            IEnhancedModule header = (IEnhancedModule) modules.get( groupPosition );
            if( header.getDescription().contains( "Pending Code" ) ||
                    header.getDescription().contains( "Confirmed Code" ) ||
                    header.getDescription().contains( "Permanent Code" ))
            {
                if( header.getCodeList().size() == 1 )
                {
                    title = 1 + " " + header.getDescription();
                }
                else
                {
                    title = header.getCodeList().size() + " " + header.getDescription() + "s";
                }
            }
            else
            {
                if( header.getCodeList().size() == 1 )
                {
                    title = 1 + " " + header.getDescription() + " " + "code";
                }
                else
                {
                    title = header.getCodeList().size() + " " + header.getDescription() + " " + "codes";
                }
            }
        }

        return title;
    }

    /**
     * Case-sensitive substring test, so any text containing one of the words counts.
     */
    private boolean isStatusCode(String code)
    {
        return ( code.contains( "Confirmed" ) || code.contains( "Pending") || code.contains( "Permanent") );
    }

    /**
     * Picks a description source for a code. Request id "28" with a two-character code is settled
     * first. After that, the acronym's prefix or content chooses an acronym-keyed signature.
     * Failing that, an empty description or a code longer than four characters falls back to a
     * signature keyed on the vehicle label. Anything else keeps the given text, minus a trailing
     * slash.
     */
    String resolveDescription(IEnhancedModule module, String code, String description) {
        // A null request id is treated as "" so the equals test cannot throw.
        String requestId = module.getRequestId() == null ? "" : module.getRequestId();

        String compoundDescription = description;

        // Two character codes of request id 28 are resolved separately
        if(requestId.equals("28"))
        {
            LvmLogger.debugTrace("MK25: Looking up description");

            // Codes of other lengths under request id 28 fall through to the general branches
            // below.
            if(code.length() == 2)
            {
                boolean directionDetect = module.getRequestType() == IEnhancedModule.RequestType.TownCountry;
                if( directionDetect )
                {
                    // The result reads "<signature> : " followed by the description, which is
                    // empty when called from getChildDescription.
                    String messageElmReplyVal = descriptionLookup.buildSignature(code, "MK25e");
                    return messageElmReplyVal + " : " + description;
                }
                else
                    return description;
            }
        }

        // Computed before the acronym branches, although only the last two branches use it.
        String vinVehicle = getVehicleLabel();

        // For acronyms containing this marker, only a description equal to "Unknown" (any case) is
        // replaced by an acronym-keyed signature; any other text is kept.
        if( module.getAcronym() != null && module.getAcronym().contains("BMW") )
        {
            if (description.equalsIgnoreCase("Unknown"))
            {
                compoundDescription = descriptionLookup.buildSignature(code, module.getAcronym());

            }
            else
            {
                compoundDescription = description;
            }
        }
        else if( module.getAcronym() != null && module.getAcronym().startsWith("VAG") )
        {
            // Acronyms with this prefix always use the acronym-keyed signature and ignore the
            // given description.
            compoundDescription = descriptionLookup.buildSignature(code, module.getAcronym());
        }
        else if(description.length() == 0)
        {
            LvmLogger.debugTrace("Code: " + code );

            // We need to describe the code.
            compoundDescription = descriptionLookup.buildSignature(code, vinVehicle);
        }
        else
        {
            // Drop a trailing slash from the description
            if(description.endsWith("/"))
                compoundDescription = description.substring(0, description.length() - 1 );
            else
                compoundDescription = description;

            // Codes longer than four characters replace the trimmed text with the vehicle-keyed
            // signature; "P0300" is looked up, while "1234" keeps its text.
            if(code.length() > 4) {
                compoundDescription = descriptionLookup.buildSignature(code, vinVehicle);
            }

        }
        return compoundDescription;
    }


    /**
     * Returns a display string rather than the module entry, using lookupString instead of
     * buildSignature. All three lists are indexed directly, so each needs an entry at the child
     * position or the call throws.
     */
    @Override
    public String getChild(int group, int child)
    {
        List moduleDescriptions = ((IEnhancedModule)modules.get(group)).getDescriptionList();
        List moduleStatuses = ((IEnhancedModule)modules.get(group)).getStatusList();
        List moduleCodes = ((IEnhancedModule)modules.get(group)).getCodeList();

        String description = ( String ) moduleDescriptions.get( child );
        String status = ( String ) moduleStatuses.get( child );
        String code = ( String ) moduleCodes.get( child );

        String compoundDescription = description;

        // An empty description yields the lookup result alone.
        if(description.length() == 0)
        {
            // We need to describe the code.
            compoundDescription = descriptionLookup.lookupString(code);
        }
        else
        {
            if(description.endsWith("/"))
                compoundDescription = description.substring(0, description.length() - 1 );
            else
                compoundDescription = description;

            // For example, "Sensor/" with code "P0130" gives "Sensor • " followed by the lookup
            // for P0130.
            if(code.length() > 0)
            {
                String code_description = descriptionLookup.lookupString(code);
                compoundDescription = compoundDescription + " \u2022 " + code_description;
            }
        }

        return compoundDescription;
    }

    @Override
    public IEnhancedModule getGroup( int group)
    {
        return ((IEnhancedModule)modules.get(group));
    }

    @Override
    public long getChildId( int group, int child)
    {
        // Every id is 0; hasStableIds returns false, so the list does not rely on these ids.
        return 0L;
    }

    @Override
    public int getChildrenCount( int group)
    {
        // The extra row is the action row that getChildView draws for the last child.
        return ((IEnhancedModule)modules.get(group)).getCodeList().size() + 1; //+1 for clear button row
    }

    @Override
    public int getGroupCount()
    {
        int count = 0;
        // A null list gives zero groups; the other methods index the list without this check.
        if(modules != null)
        {
            count = modules.size();
        }
        return count;
    }

    @Override
    public long getGroupId( int group)
    {
        return 0L;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates a new row on every call, ignoring convertView.
        View rootView = inflater.inflate(R.layout.dtc_group_row, null);
        ImageView imageView = rootView.findViewById(R.id.header_disclosure);

        setHeaderIcon(isExpanded, imageView);

        rootView.setTag("HEADER");

        TextView textView = rootView.findViewById(R.id.group_title);
        textView.setText(getGroupTitle(groupPosition));
        return rootView;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable( int groupPosition, int childPosition)
    {
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id)
    {
        // Returning true consumes the click, so groups with zero or one code do not toggle on tap.
        // A null module or code list returns false and leaves the click to the list.
        return (modules.get(groupPosition) != null
                && ((IEnhancedModule) modules.get(groupPosition)).getCodeList() != null
                && ((IEnhancedModule)modules.get(groupPosition)).getCodeList().size() <= 1);
    }

    @Override
    public View getChildView( final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // Because getChildrenCount adds one, the last child of each group is the action row and
        // never a code.
        if(isLastChild)
        {
            //if "clear" button is last item in list
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rootView = inflater.inflate(R.layout.dtc_clear_row, null);

            if(showActions)
            {
                ConstraintLayout clearItemLayout = rootView.findViewById( R.id.clear_dtc_menu_item);
                ImageView clearItemIcon = rootView.findViewById( R.id.clear_dtc_menu_icon);
                TextView titleView = rootView.findViewById( R.id.clear_dtc_title);

                String title = "";

                IEnhancedModule module = ((IEnhancedModule)modules.get(groupPosition));
                // Checked in this order, so a description naming Pending or Confirmed Code never
                // reaches the later branches. This row shares its tag key with the generic clear
                // row below.
                if( module.getDescription().contains( "Pending Code" ) || module.getDescription().contains( "Confirmed Code" ) )
                {
                    title = "Clear Pending and Confirmed";
                    clearItemLayout.setTag(2131361800, modules.get(groupPosition));
                    clearItemIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_delete_black_24dp, null));
                }
                else if( module.getDescription().contains( "Permanent Code" ) )
                {
                    // Permanent codes get an info icon and a separate tag key, so the listener can
                    // tell this row from a clear row.
                    title = BDApplication.getAppResources().getString(R.string.permanent_codes_not_clearable);
                    clearItemLayout.setTag(2131361803, modules.get(groupPosition));
                    clearItemIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_info_outline_black_24dp, null));
                }
                else if( module.getBusType() == BusType.VPW &&
                    ( "6F".equals( module.getRequestId() ) || "C0".equals( module.getRequestId() ) || "C1".equals( module.getRequestId() )))
                {
                    title = BDApplication.getAppResources().getString(R.string.attempt_connect_msg);
                    clearItemLayout.setTag(2131361804, modules.get(groupPosition));
                    clearItemIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_info_outline_black_24dp, null));
                }
                else if( module.getAcronym() != null && module.getAcronym().startsWith( "opds") && "68".equals( module.getRequestId() ))
                {
                    title = "More Info About Occupant Position Detection System Codes";
                    clearItemLayout.setTag(2131361802, modules.get(groupPosition));
                    clearItemIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_info_outline_black_24dp, null));
                }
                else
                {
                    title = "Clear " + ((IEnhancedModule) modules.get(groupPosition)).getDescription() + " codes";
                    clearItemLayout.setTag( 2131361800 , modules.get(groupPosition));
                    clearItemIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_delete_black_24dp, null));
                }
                titleView.setText(title);
                // The listener receives this layout; its tag holds the module under the key chosen
                // above.
                clearItemLayout.setOnClickListener(clickListener);
            }

            return rootView;
        }

        String code;

        try
        {
            // A failing lookup falls back to "P9999" so the row still renders.
            code = (String) ((IEnhancedModule)modules.get(groupPosition)).getCodeList().get(childPosition);

        } catch (Exception e) {
            code = "P9999";

            LvmLogger.logError("ERROR GETTING CODE");
        }

        String acronym = "";

        try {
            acronym = ((IEnhancedModule) modules.get(groupPosition)).getAcronym();
            // A null or "OBD2" acronym is replaced by a short form when the description matches
            // exactly; otherwise it keeps its value, which may stay null.
            if (acronym == null || acronym.equals("OBD2")) {

                if (((IEnhancedModule) modules.get(groupPosition)).getDescription().equals("Confirmed Code"))
                    acronym = "con";
                else if (((IEnhancedModule) modules.get(groupPosition)).getDescription().equals("Pending Code"))
                    acronym = "pen";
                else if (((IEnhancedModule) modules.get(groupPosition)).getDescription().equals("Permanent Code"))
                    acronym = "per";

            }
        }catch (Exception e)
        {
            LvmLogger.debugTrace("ERROR GETTING MODULE");
            acronym = "";
        }


        // Hyphenated codes are cut to five characters, so "P0420-1F" becomes "P0420"; hyphenated
        // codes shorter than five stay whole.
        boolean containsHyphen = code.contains( "-" );
        if(containsHyphen && code.length() >= 5 )
            code = code.substring( 0, 5 );

        // Then everything from the first "_v_" on is dropped, so "B1234_v_2" becomes "B1234".
        boolean containsV = code.contains( "_v_" );
        if(containsV)
        {
            code = (code.split("_v_"))[0];
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.dtc_child_row, null);
        TextView dtcCodeView = rootView.findViewById( R.id.dtc_code);
        TextView summaryView = rootView.findViewById( R.id.description);

        // An empty code hides the code view instead of showing blank text.
        boolean hasCode = code.length() > 0;

        if(dtcCodeView != null )
        {
            if(hasCode)
            {
                dtcCodeView.setText( code );
            }
            else
            {
                dtcCodeView.setVisibility( View.GONE );
            }
        }


        if( summaryView != null )
        {
            // The description is built from the original list entries, not from the trimmed code
            // above.
            summaryView.setText( getChildDescription( groupPosition, childPosition ) );
        }

        // With these features hidden, the info icon is hidden and the info area gets no tags or
        // listener.
        if(VehicleSettings.getInstance().isHideNorthAmericanFeatures())
        {
            ImageView moreInfoIcon = rootView.findViewById(R.id.value_decode_icon);
            moreInfoIcon.setVisibility(View.GONE);
        }
        else
        {
            if (dtcCodeView != null)
            {
                ConstraintLayout moreInfoLayout = rootView.findViewById(R.id.value_decode_group);
                // The trimmed code is paired with a key and stored under one tag key, with the
                // acronym under another, for the listener to read.
                Pair<Integer, String> codeTag = new Pair<>(2131361796, code);

                moreInfoLayout.setTag(2131361809, codeTag);
                moreInfoLayout.setTag(2131362678, acronym);


                // With no listener the info area stays unclickable but keeps its tags.
                if (clickListener != null)
                {
                    moreInfoLayout.setOnClickListener(clickListener);
                }
            }
            else
            {
                // Without a code view there is nothing to decode, so the icon is hidden and
                // cleared.
                ImageView moreInfoIcon = rootView.findViewById(R.id.value_decode_icon);
                moreInfoIcon.setVisibility(View.GONE);
                moreInfoIcon.setImageDrawable(null);
            }
        }
        return rootView;

    }

    @Override
    public void onGroupExpanded(int groupPosition)
    {
        super.onGroupExpanded(groupPosition);
    }
}
