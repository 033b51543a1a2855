/*
 * Feeds an Android expandable list with one section of an EdmundsInfoItem, building all group and
 * child data once in the constructor. For the maintenance section, up to four interval-type groups
 * each hold a flat row list of interval headers followed by their item strings. Headers collapse
 * and expand by moving their items between that list and hiddenChildren. Two flag lists run
 * parallel to it and must stay the same length. Other sections group item ids by the description
 * prefix before ':', and CONFIG puts everything in one group. Item rows outside CONFIG open
 * EdmundsDetailActivity with the section and the row's id.
 */
package com.sybedor.miravik.vehicle.edmunds;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.LvmLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EdmundsExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    private EdmundsInfoItem.Section section;
    private EdmundsInfoItem info;
    /**
     * For non-maintenance sections, maps each group key to the list of item ids shown under it.
     */
    Map groupedIds;
    /**
     * Group keys in display order; a group position indexes this list and is then looked up in
     * groupedIds.
     */
    List groupTitles;
    // Maintenance section special handling- ArrayList of map
    List maintMaps;
    /**
     * Maintenance titles, added in the same order as the TYPE_ constants and pruned in step with
     * maintMaps when a group is empty.
     */
    ArrayList maintGroupTitles = new ArrayList();
    /**
     * Per maintenance group, the currently visible rows: each interval header label followed by
     * its item strings, unless that header is collapsed.
     */
    List childLabels;
    /**
     * Parallel to childLabels: true where the row is an interval header.
     */
    List childHeaderFlags;
    /**
     * Parallel to childLabels: for a header row, whether its items are shown; item rows hold
     * false.
     */
    List headerExpanded;
    /**
     * Item strings hidden by a collapse, keyed by group index joined with the header text, e.g.
     * "0At 30000 Miles".
     */
    Map hiddenChildren;
    private boolean isFirstLoad = true;
    /**
     * Number of maintenance groups left after empty ones are removed; getGroupCount returns it.
     */
    private int groupCount;
    /**
     * Only its size is read, as the count of groups removed so far.
     */
    ArrayList emptyGroupIndexes;
    /**
     * For each remaining maintenance group, its position before pruning, compared against the
     * TYPE_ constants to choose the label wording.
     */
    ArrayList groupTypes;

    // Static Group List Id Constants
    private final int TYPE_AT_MILES = 0;
    private final int TYPE_AT_MONTHS = 1;
    private final int TYPE_EVERY_MILES = 2;
    private final int TYPE_EVERY_MONTHS = 3;

    /**
     * All grouping happens here, before the list view first asks for counts or views.
     */
    public EdmundsExpandableAdapter(Context context, EdmundsInfoItem edmundsInfo, EdmundsInfoItem.Section section) {
        super();
        this.section = section;
        this.info = edmundsInfo;
        this.context = context;
        // Maintenance items are grouped by interval type, then by interval
        if(section == EdmundsInfoItem.Section.MAINTENANCE) {
            buildMaintenanceGroups();
        }
        else {
            buildSectionGroups();
        }

    }

    /**
     * Groups ids under the text before the first ':' of their component description, e.g. "Engine:
     * Oil leak" goes under "Engine". Ids inside a group keep getIds order.
     */
    private void buildSectionGroups() {
        groupedIds = new LinkedHashMap();
        List groupIds;
        if(section != EdmundsInfoItem.Section.CONFIG) {
            for (String id : info.getIds(section)) {
                String title = info.getTitle(section, id);
                // Grouping the section data by the prefix before ':' in the RIcomponentDescription hash map item
                String key = info.getItem(section, id, EdmundsInfoItem.RIcomponentDescription);
                String[] firstArr = key.split(":");
                // split returns an empty array for a description made only of colons, such as ":",
                // so such an item joins no group. An empty description yields the group "".
                if (firstArr != null && firstArr.length > 0) {
                    if (groupedIds.containsKey(firstArr[0])) {
                        ((List) groupedIds.get(firstArr[0])).add(id);
                    } else {
                        List newList = new ArrayList();
                        newList.add(id);
                        groupedIds.put(firstArr[0], newList);
                    }
                }
            }
            groupIds = new ArrayList();
            groupIds.addAll(groupedIds.keySet());
            // Group titles are shown alphabetically, not in first-seen order; groupedIds is still
            // reached by key.
            Collections.sort(groupIds);
        }
        else {
            // CONFIG skips prefix grouping and puts every id in one group titled "Vehicle
            // Information".
            groupIds = new ArrayList();
            groupIds.add("Vehicle Information");
            groupedIds.put(groupIds.get(0), info.getIds(section));
        }
        this.groupTitles = groupIds;
    }

    /**
     * For each group, sorts the interval numbers and emits a header label per interval, then that
     * interval's raw item strings. It fills the header and expanded flag lists row for row
     * alongside them, then collapses the headers.
     */
    private void buildMaintenanceGroups() {
        maintGroupTitles.add("One-Time - Mileage");
        maintGroupTitles.add("One-Time - Months");
        maintGroupTitles.add("Recurring - Mileage");
        maintGroupTitles.add("Recurring - Months");

        // Populate the list with human readable labels
        childLabels = new ArrayList();
        childHeaderFlags = new ArrayList();
        headerExpanded = new ArrayList();
        hiddenChildren = new HashMap();
        // One map per interval type, in title order; each maps an interval number to the item
        // strings due at it.
        maintMaps = info.buildMaintMap();

        // Must run before the loop: it prunes maintMaps and maintGroupTitles and fills groupTypes,
        // which the loop reads by pruned position.
        removeEmptyMaintGroups();
        for(int i = 0; i < maintMaps.size(); i++) {
            ArrayList maintGroupChild = new ArrayList();
            ArrayList groupChildheadersList = new ArrayList();
            ArrayList groupChildHeaderFlagList = new ArrayList();
            ArrayList km = new ArrayList();
            km.addAll(((Map)maintMaps.get(i)).keySet());
            // Sorted as Integers, so 5000 precedes 30000 rather than following string order.
            Collections.sort(km);
            for(Integer mile : (ArrayList<Integer>)km) {
                // Wording follows the group's position before pruning, e.g. a remaining group that
                // was at position 2 gets "Every 30000 Miles".
                if(((Integer)groupTypes.get(i)) == TYPE_AT_MILES) {
                    maintGroupChild.add("At " + mile + " Miles");
                    groupChildheadersList.add(true);
                }
                else if(((Integer)groupTypes.get(i)) == TYPE_AT_MONTHS) {
                    maintGroupChild.add("At " + mile + " Months");
                    groupChildheadersList.add(true);
                }
                else if(((Integer)groupTypes.get(i)) == TYPE_EVERY_MILES) {
                    maintGroupChild.add("Every " + mile + " Miles");
                    groupChildheadersList.add(true);
                }
                else if(((Integer)groupTypes.get(i)) == TYPE_EVERY_MONTHS) {
                    maintGroupChild.add("Every " + mile + " Months");
                    groupChildheadersList.add(true);
                }
                // Headers start marked expanded; the collapse pass below sets them to false.
                groupChildHeaderFlagList.add(true);
                List<String> rawStrings = (List<String>)((Map)maintMaps.get(i)).get(mile);
                for(String s : rawStrings) {
                    maintGroupChild.add(s);
                    groupChildheadersList.add(false);
                    groupChildHeaderFlagList.add(false);
                }
            }
            childHeaderFlags.add(groupChildheadersList);
            headerExpanded.add(groupChildHeaderFlagList);
            childLabels.add(maintGroupChild);
        }
        // Collapse all sublists
        for(int i = 0; i < maintGroupTitles.size(); i++) {
            // Collapses every header from position 1 on, so the first header of each group stays
            // expanded. The size is re-read on each pass because collapsing shrinks the list.
            for(int j = 1; j < ((List)childLabels.get(i)).size(); j++) {
                if(isHeaderChild(i, j)) {
                    collapseChildren(i, j);
                }
            }
        }
    }

    /**
     * For maintenance, returns the visible row's label or item string. For other sections, returns
     * the item id at that position in its group, which callers pass to info lookups.
     */
    private String getChildText(int group, int child) {
        if(section == EdmundsInfoItem.Section.MAINTENANCE) {
            return (String)((List)childLabels.get(group)).get(child);
        }
        else {
            return (String)((List)groupedIds.get(groupTitles.get(group))).get(child);
        }
    }

    /**
     * Removes each item row after the header up to the next header or the end of the list, from
     * all three parallel lists, and stores the removed strings. E.g. rows [H1, a, b, H2] collapsed
     * at 0 leave [H1, H2] and store [a, b].
     */
    private void collapseChildren(int group, int child) {
        ArrayList removedIteminfo = new ArrayList();
        int index = child + 1;
        // index never advances, because each remove shifts the next entry into child + 1.
        while(index < ((List)childLabels.get(group)).size() && !isHeaderChild(group, index)) {
            removedIteminfo.add(getChildText(group, index));
            ((List)childLabels.get(group)).remove(index);
            ((List)headerExpanded.get(group)).remove(index);
            ((List)childHeaderFlags.get(group)).remove(index);
        }
        // The header itself is never removed, so its text still builds the same key. A list stored
        // earlier under that key is replaced.
        String hiddenChildrenKey = group + getChildText(group, child);
        hiddenChildren.put(hiddenChildrenKey, removedIteminfo);
        ((List)headerExpanded.get(group)).set(child, false);
    }

    /**
     * Only maintenance rows can be headers. Positions past the end, such as the placeholder row 0
     * of an empty group, report false.
     */
    private boolean isHeaderChild(int group, int child) {
        if(section == EdmundsInfoItem.Section.MAINTENANCE) {
            if (((List) childHeaderFlags.get(group)).size() > child)
                return (Boolean) ((List) childHeaderFlags.get(group)).get(child);
            return false;
        }
        return false;
    }

    /**
     * Removes groups whose map is empty, with their titles, and steps i back after each removal so
     * the group that shifted into place is checked.
     */
    private void removeEmptyMaintGroups() {
        groupCount = maintMaps.size();
        emptyGroupIndexes = new ArrayList();
        // groupTypes keeps the original index of each remaining group, so its labels match its interval type
        groupTypes = new ArrayList();
        for(int i = 0; i < groupCount; i++) {
            if(((Map)maintMaps.get(i)).size() == 0) {
                maintMaps.remove(i);
                maintGroupTitles.remove(i);
                emptyGroupIndexes.add(i);
                groupCount--;
                i--;
            }
            else {
                if(emptyGroupIndexes.size() == 0) {
                    groupTypes.add(i);
                }
                else {
                    // The removed count plus the shifted index gives the position before pruning.
                    // E.g. for [empty, A, empty, B], A is at i 0 after one removal, giving 1. B is
                    // at i 1 after two removals, giving 3.
                    groupTypes.add(emptyGroupIndexes.size() + i);
                }
            }
        }
    }

    /**
     * Collapsing defers to collapseChildren. Expanding reinserts the stored strings right after
     * the header and adds matching false flags, so all three lists keep equal lengths. The
     * header's expanded flag is flipped last in both cases.
     */
    private void toggleChildExpansion(int group, int child) {
        boolean currentlyExpanded = (Boolean)((List)headerExpanded.get(group)).get(child);
        LvmLogger.debugTrace("Section touched " + "Group: " + group + " child: " + child + " expanded: " + (currentlyExpanded ? "Yes" : "No"));
        if(currentlyExpanded) { // Need to clear the list
            collapseChildren(group, child);
        }
        else { // need to add items back to list
            String hiddenChildrenKey = group + getChildText(group, child);
            // If nothing is stored under the key, only the flag is flipped.
            if (hiddenChildren.get(hiddenChildrenKey) != null) {
                ((List) childLabels.get(group)).addAll(child + 1, (List) hiddenChildren.get(hiddenChildrenKey));
                // Inserting at the same index each time is enough, since every inserted flag is
                // false.
                for (int j = 0; j < ((List) hiddenChildren.get(hiddenChildrenKey)).size(); j++) {
                    ((List) childHeaderFlags.get(group)).add(child + 1, false);
                    ((List) headerExpanded.get(group)).add(child + 1, false);
                }
            }
        }
        ((List)headerExpanded.get(group)).set(child, !currentlyExpanded);
    }

    /**
     * Click handlers call this so the list re-queries counts and views after the rows change.
     */
    private void toggleChildAndRefresh(int group, int child) {
        toggleChildExpansion(group, child);
        this.notifyDataSetChanged();
    }

    // Below are for views inside Expandable List
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Views read their data through getChildText and the title lists instead of child or group
        // objects.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which shift as headers collapse or expand, matching
        // hasStableIds returning false.
        return childPosition;
    }

    /**
     * Header rows show an arrow and toggle their items on click. Item rows show title and subtitle
     * from info; outside CONFIG, a click opens the detail screen.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled view is reused only if it carries a holder of the same kind, header or item;
        // otherwise a new cell is inflated.
        if (convertView == null || convertView.getTag() == null || ((ChildViewHolder)convertView.getTag()).isHeader != isHeaderChild(groupPosition, childPosition)) {
            holder = new ChildViewHolder();
            if (isHeaderChild(groupPosition, childPosition)) {
                convertView = layoutInflater.inflate(R.layout.recall_header_cell, null);

                holder.title = (android.widget.TextView) convertView.findViewById(R.id.childText);
                holder.icon = (android.widget.ImageView) convertView.findViewById(R.id.icon);

                holder.isHeader = true;
            }
            else {
                if(this.section != EdmundsInfoItem.Section.CONFIG) {
                    convertView = layoutInflater.inflate(R.layout.edmunds_subtitle_adapter_cell, null);
                }
                else {
                    convertView = layoutInflater.inflate(R.layout.vehicle_info_cell, null);
                }
                holder.isHeader = false;
                holder.title = (android.widget.TextView) convertView.findViewById(R.id.childText);
                holder.icon = (android.widget.ImageView) convertView.findViewById(R.id.recallIcon);
                holder.subtitle = (android.widget.TextView) convertView.findViewById(R.id.subtitleText);
                holder.layout = (androidx.constraintlayout.widget.ConstraintLayout)convertView.findViewById(R.id.recallLayout);

                // manipulate padding
                DisplayMetrics metrics = BDApplication.getAppContext().getResources().getDisplayMetrics();
                float density = metrics.density;
                if (section == EdmundsInfoItem.Section.MAINTENANCE) {
                    holder.layout.setPadding((int) ((71.0f * density) + 0.5f), 0, 0, 0);
                }
                else if(section == EdmundsInfoItem.Section.CONFIG) {
                    holder.layout.setPadding(0, 0, 0, 0);
                }
                else {
                    holder.layout.setPadding((int) ((52.0f * density) + 0.5f), 0, 0, 0);
                }
            }
        }
        else {
            holder = (ChildViewHolder)convertView.getTag();
        }
        if(holder.isHeader) {
            holder.title.setText(getChildText(groupPosition, childPosition));
            // Expanded headers show edmunds_expand_arrow and collapsed ones
            // edmunds_collapse_arrow.
            if((Boolean) ((List) headerExpanded.get(groupPosition)).get(childPosition)) {
                holder.icon.setImageResource(R.drawable.edmunds_expand_arrow);
            }
            else {
                holder.icon.setImageResource(R.drawable.edmunds_collapse_arrow);
            }
            // Set on every bind, so a recycled row toggles the header at its current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LvmLogger.debugTrace("Subsection header clicked! " + ((List)headerExpanded.get(groupPosition)).get(childPosition).toString());
                    toggleChildAndRefresh(groupPosition, childPosition);
                }
            });
            return convertView;
        }
        // For an empty maintenance group, getChildrenCount reports one row, which shows the
        // no-items cell.
        if(this.section == EdmundsInfoItem.Section.MAINTENANCE && childPosition == 0 && ((List)childLabels.get(groupPosition)).size() == 0) {
            LayoutInflater noItemsLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = noItemsLayoutInflater.inflate(R.layout.maintenance_noitems_cell, null);
            return convertView;
        }
        // For maintenance this is the raw item string; for other sections it is the item id.
        final String childId = getChildText(groupPosition, childPosition);
        holder.title.setText(info.getTitle(section, childId));
        holder.subtitle.setText(info.getSubtitle(section, childId));
        // CONFIG rows hide the icon and get no click listener. Other rows pass the section as
        // "CAT" and childId as "ID".
        if(this.section == EdmundsInfoItem.Section.CONFIG) {
            holder.icon.setVisibility(View.GONE);
        }
        else  convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent listDetailIntent = new Intent(context, EdmundsDetailActivity.class);
                listDetailIntent.putExtra("CAT", section);
                listDetailIntent.putExtra("ID", childId);
                context.startActivity(listDetailIntent);
            }
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if(section == EdmundsInfoItem.Section.MAINTENANCE) {
            // Counts only visible rows, so items under collapsed headers are not included.
            int totalSize = ((List) childLabels.get(groupPosition)).size();
            LvmLogger.debugTrace("position: " + groupPosition + " size: " + totalSize);
            return Math.max(totalSize, 1); // at least 1, so an empty group can show the no-items cell
        }
        else {
            return ((List)groupedIds.get(groupTitles.get(groupPosition))).size();
        }
    }

    // Group views
    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        // Uses the count left after empty groups are removed, matching the pruned title list.
        if(section == EdmundsInfoItem.Section.MAINTENANCE) {
            return this.groupCount;
        }
        return this.groupTitles.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // CONFIG uses the no-items cell as its group row, inflated anew on each call.
        if(this.section == EdmundsInfoItem.Section.CONFIG) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.maintenance_noitems_cell, null);
            return convertView;
        }
        final GroupViewHolder holder;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.manufacturer_list_header, null);
            holder = new GroupViewHolder();
            holder.arrow = (android.widget.ImageView) convertView.findViewById(R.id.arrowImage);
            holder.title = (android.widget.TextView) convertView.findViewById(R.id.groupText);
            convertView.setTag(holder);
        }
        else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        if(isExpanded) {
            holder.arrow.setImageResource(R.drawable.edmunds_expand_arrow);
        }
        else {
            holder.arrow.setImageResource(R.drawable.edmunds_collapse_arrow);
        }

        holder.title.setTypeface(null, Typeface.BOLD);

        if(section == EdmundsInfoItem.Section.MAINTENANCE) {
            holder.title.setText((CharSequence) maintGroupTitles.get(groupPosition));
        }
        else {
            holder.title.setText((CharSequence) groupTitles.get(groupPosition));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable through the list; clicks go to listeners set on each row view in
        // getChildView.
        return false;
    }

    /**
     * Cached views of a group row, stored as the view's tag for reuse.
     */
    private class GroupViewHolder {
        android.widget.TextView title;
        android.widget.ImageView arrow;
    }

    /**
     * Cached views of a child row; isHeader decides whether a recycled row can be rebound as the
     * requested kind.
     */
    private class ChildViewHolder {
        public boolean isHeader;
        android.widget.TextView title;
        android.widget.TextView subtitle;
        android.widget.ImageView icon;
        ConstraintLayout layout;

    }
}
